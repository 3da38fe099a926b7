// Stands in for Flutter's embedding: io.flutter.plugin.common.StandardMessageCodec. Each value is
// written as a type byte and its payload (little-endian); sizes take one byte below 254, else 254
// plus two bytes or 255 plus four. Subclasses add types by overriding writeValue/readValueOfType.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
    }

    fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        message.order(ByteOrder.LITTLE_ENDIAN)
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    /**
     * Unlike Flutter, this stub writes no alignment padding before doubles or int, long and double
     * arrays. It also rejects BigInteger, float arrays and CharSequences other than String, so its
     * bytes can differ from Flutter's.
     */
    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> { stream.write(INT); writeInt(stream, (value as Number).toInt()) }
            is Long -> { stream.write(LONG); writeLong(stream, value) }
            is Float, is Double -> { stream.write(DOUBLE); writeLong(stream, (value as Number).toDouble().toRawBits()) }
            is String -> { stream.write(STRING); writeBytes(stream, value.toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { stream.write(BYTES); writeBytes(stream, value) }
            is IntArray -> { stream.write(INTS); writeSize(stream, value.size); value.forEach { writeInt(stream, it) } }
            is LongArray -> { stream.write(LONGS); writeSize(stream, value.size); value.forEach { writeLong(stream, it) } }
            is DoubleArray -> {
                stream.write(DOUBLES); writeSize(stream, value.size); value.forEach { writeLong(stream, it.toRawBits()) }
            }
            is List<*> -> { stream.write(LIST); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Map<*, *> -> {
                stream.write(MAP); writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected open fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    /**
     * Types 5 (big integers) and 14 (float arrays), which Flutter reads, fall to the
     * corrupted-message error here. This stub also skips no alignment padding before doubles or
     * arrays.
     */
    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.getDouble()
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTES -> readBytes(buffer)
        INTS -> IntArray(readSize(buffer)) { buffer.getInt() }
        LONGS -> LongArray(readSize(buffer)) { buffer.getLong() }
        DOUBLES -> DoubleArray(readSize(buffer)) { buffer.getDouble() }
        LIST -> List(readSize(buffer)) { readValue(buffer) }
        MAP -> {
            val size = readSize(buffer)
            LinkedHashMap<Any?, Any?>().apply { repeat(size) { put(readValue(buffer), readValue(buffer)) } }
        }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeInt(stream: ByteArrayOutputStream, v: Int) = repeat(4) { stream.write(v ushr (8 * it)) }

    private fun writeLong(stream: ByteArrayOutputStream, v: Long) =
        repeat(8) { stream.write((v ushr (8 * it)).toInt()) }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) = when {
        size < 254 -> stream.write(size)
        size <= 0xffff -> { stream.write(254); stream.write(size); stream.write(size ushr 8) }
        else -> { stream.write(255); writeInt(stream, size) }
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val b = buffer.get().toInt() and 0xff) {
        254 -> buffer.getShort().toInt() and 0xffff
        255 -> buffer.getInt()
        else -> b
    }

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeSize(stream, bytes.size)
        stream.write(bytes, 0, bytes.size)
    }

    private fun readBytes(buffer: ByteBuffer) = ByteArray(readSize(buffer)).also { buffer.get(it) }

    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val BYTES = 8
        private const val INTS = 9
        private const val LONGS = 10
        private const val DOUBLES = 11
        private const val LIST = 12
        private const val MAP = 13
    }
}
