// Stands in for an outside class known here only by its short name: Flutter's event channel.
// Dart's "listen" call hands the handler a sink whose events go to Dart; "cancel" ends the stream.
package ec

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodReply

class d_2(private val messenger: BinaryMessenger, private val name: String) {
    /** The event sink. */
    interface b_2 {
        fun a(event: Any?)
    }

    /** The stream handler: a is called on listen, b on cancel. */
    interface d_3 {
        fun a(arguments: Any?, events: b_2?)
        fun b(arguments: Any?)
    }

    fun d(handler: d_3?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                val result = MethodReply { reply.reply(it) }
                when (call.method) {
                    "listen" -> {
                        h.a(call.arguments, object : b_2 {
                            override fun a(event: Any?) = messenger.send(name, event)
                        })
                        result.success(null)
                    }
                    "cancel" -> { h.b(call.arguments); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        })
    }
}
