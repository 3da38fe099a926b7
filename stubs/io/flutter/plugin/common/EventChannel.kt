// Stands in for Flutter's EventChannel. Dart's "listen" call hands the stream handler a sink whose
// events go to Dart; "cancel" ends the stream.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                val result = MethodReply { reply.reply(it) }
                when (call.method) {
                    "listen" -> {
                        // Flutter cancels an open stream before a new listen, and answers a cancel
                        // with an error when no stream is open; this stub does neither.
                        h.onListen(call.arguments, object : EventSink {
                            override fun success(event: Any?) = messenger.send(name, event)
                        })
                        result.success(null)
                    }
                    "cancel" -> { h.onCancel(call.arguments); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        })
    }
}
