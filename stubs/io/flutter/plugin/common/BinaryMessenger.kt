// Stands in for Flutter's embedding: io.flutter.plugin.common.BinaryMessenger. Messages pass as
// objects here, not as encoded bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    /** Sets the native handler of messages Dart sends on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    /** Sends [message] to Dart on [channel]; [callback] gets Dart's reply. */
    fun send(channel: String, message: Any?, callback: BinaryReply? = null)
}
