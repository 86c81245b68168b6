// Stand-in for Flutter's messenger, which no registry here serves. It keeps one handler per channel
// name, and send is the Dart side's end. No message codec: calls and answers pass as objects.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends call as Dart does: no handler is not implemented, and a handler that throws answers an error. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: Exception) {
            // The message is e.toString(), where Flutter's channel sends e.getMessage().
            result.error("error", e.toString(), null)
        }
    }
}
