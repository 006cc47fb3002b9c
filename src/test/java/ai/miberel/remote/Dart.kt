package ai.miberel.remote

import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Shadows.shadowOf

/** What the Dart side gets back from one method call. */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }

    override fun toString() = when {
        errorCode != null -> "error $errorCode"
        notImplemented -> "notImplemented"
        else -> "success $value"
    }
}

/**
 * Sends [method] on [channel] through the activity's messenger, as the Dart side does, and idles
 * the main looper until the reply is posted there.
 */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
    val deadline = System.currentTimeMillis() + 10_000
    while (!reply.done && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.yield()
    }
    check(reply.done) { "No reply to $method on $channel" }
    return reply
}

const val SECRETS = "ai.miberel.remote.secrets.v2"
const val SESSION = "ai.miberel.remote.session"
val SCOPE = "v1_" + "0123456789abcdef".repeat(4)
