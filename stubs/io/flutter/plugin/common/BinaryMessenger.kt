/*
 * Stand-in for the Flutter engine's BinaryMessenger. It keeps the handler that each MethodChannel
 * sets on its name, and send is the Dart side's way in: the call reaches that handler in process,
 * with no codec, and its reply comes back through the given Result.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Sends [call] on [channel] as the Dart side would; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
