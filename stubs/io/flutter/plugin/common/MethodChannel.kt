// Stands in for Flutter's embedding: io.flutter.plugin.common.MethodChannel (with MethodCallHandler
// and Result). Calls pass as MethodCall objects; answers pass as MethodReply objects, where Flutter
// encodes success and error envelopes.
package io.flutter.plugin.common

open class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // A handler that throws here fails the caller, where Flutter catches the exception and
        // answers with an error.
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                h.onMethodCall(message as MethodCall, MethodReply { reply.reply(it) })
            }
        })
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments), callback?.let { c ->
            BinaryMessenger.BinaryReply { (it as? MethodReply)?.deliverTo(c) ?: c.notImplemented() }
        })
    }
}

/** The answer to one method call; [onAnswer] runs once it is given. */
class MethodReply(private val onAnswer: ((MethodReply) -> Unit)? = null) : MethodChannel.Result {
    @Volatile var answered = false
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set
    var errorDetails: Any? = null
        private set
    var notImplemented = false
        private set

    override fun success(result: Any?) = answer { value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.errorDetails = errorDetails
    }

    override fun notImplemented() = answer { notImplemented = true }

    private fun answer(set: () -> Unit) {
        check(!answered) { "Reply already submitted" }
        set()
        answered = true
        onAnswer?.invoke(this)
    }

    /** Hands this answer on to [result]. */
    fun deliverTo(result: MethodChannel.Result) = when {
        errorCode != null -> result.error(errorCode!!, errorMessage, errorDetails)
        notImplemented -> result.notImplemented()
        else -> result.success(value)
    }

    override fun toString() = when {
        !answered -> "unanswered"
        errorCode != null -> "error($errorCode, $errorMessage, $errorDetails)"
        notImplemented -> "notImplemented"
        else -> "success($value)"
    }
}
