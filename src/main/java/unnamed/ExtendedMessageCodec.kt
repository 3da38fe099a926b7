/*
 * Extends Flutter's standard message codec with two custom types, Message129 and Message130. Each
 * is written as a one-byte tag followed by its toList form, which the base codec encodes. Reading
 * reverses this through fromList, and a payload that is not a list decodes to null.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal open class ExtendedMessageCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        // Type bytes are signed, so the tags 129 and 130 written in writeValue read back here as -127 and
        // -126.
        return when (type.toInt()) {
            -127 -> (readValue(buffer) as? List<Any?>)?.let { Message129.fromList(it) }
            -126 -> (readValue(buffer) as? List<Any?>)?.let { Message130.fromList(it) }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is Message129 -> { stream.write(129); writeValue(stream, value.toList()) }
            is Message130 -> { stream.write(130); writeValue(stream, value.toList()) }
            else -> super.writeValue(stream, value)
        }
    }
}
