package unnamed

import ec.p_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal open class ExtendedMessageCodec : p_2() {
    override fun g(type: Byte, buffer: ByteBuffer): Any? {
        // Type bytes are signed, so the tags 129 and 130 written in p() read back here as -127 and
        // -126.
        return when (type.toInt()) {
            -127 -> (f(buffer) as? List<Any?>)?.let { Message129.fromList(it) }
            -126 -> (f(buffer) as? List<Any?>)?.let { Message130.fromList(it) }
            else -> super.g(type, buffer)
        }
    }

    /**
     * Tags and read cases must change together.
     */
    override fun p(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is Message129 -> { stream.write(129); p(stream, value.toList()) }
            is Message130 -> { stream.write(130); p(stream, value.toList()) }
            else -> super.p(stream, value)
        }
    }
}
