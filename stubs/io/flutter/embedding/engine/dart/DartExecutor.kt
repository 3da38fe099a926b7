// Stands in for Flutter's embedding: io.flutter.embedding.engine.dart.DartExecutor, the engine's
// BinaryMessenger. Its Dart-side members let a test or the start example act as the Dart code:
// call native methods, listen on event channels and answer what native invokes.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodReply
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val nativeHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
        val handler = dartHandlers[channel]
        if (handler == null) callback?.reply(null)
        else handler.onMessage(message) { callback?.reply(it) }
    }

    /** Dart side: a native handler is set on [channel]. */
    fun hasHandler(channel: String) = nativeHandlers.containsKey(channel)

    /** Dart side: calls [method] on [channel]; the reply fills in when native answers. */
    @JvmOverloads
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): MethodReply {
        val reply = MethodReply()
        // The native handler runs at once on the caller's thread, unlike the engine's asynchronous
        // delivery. With no native handler the reply stays unanswered, where Flutter's Dart side
        // gets a MissingPluginException.
        nativeHandlers[channel]?.onMessage(MethodCall(method, arguments)) { (it as MethodReply).deliverTo(reply) }
        return reply
    }

    /** Dart side: answers native invokeMethod calls on [channel]; null removes the handler. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel)
        else dartHandlers[channel] = BinaryMessenger.BinaryMessageHandler { message, reply ->
            handler.onMethodCall(message as MethodCall, MethodReply { reply.reply(it) })
        }
    }

    /** Dart side: listens on event channel [channel]; [onEvent] gets each event. */
    @JvmOverloads
    fun listen(channel: String, arguments: Any? = null, onEvent: (Any?) -> Unit): MethodReply {
        dartHandlers[channel] = BinaryMessenger.BinaryMessageHandler { event, _ -> onEvent(event) }
        return invokeMethod(channel, "listen", arguments)
    }

    /** Dart side: stops listening on event channel [channel]. */
    @JvmOverloads
    fun cancel(channel: String, arguments: Any? = null): MethodReply {
        dartHandlers.remove(channel)
        return invokeMethod(channel, "cancel", arguments)
    }
}
