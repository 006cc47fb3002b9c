/*
 * The app's launcher activity, which hosts the Flutter UI. configureFlutterEngine binds the secrets
 * channel through SecureStorage.register and the session channel below, then logs why the previous
 * process ended. The session channel reports and opens the background settings, starts and stops
 * SessionKeepAliveService, and asks PermissionRequestTransparentActivity for screen-capture consent.
 */
package ai.miberel.remote

import android.content.Intent
import android.os.Build

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        SecureStorage.register(this, messenger)
        MethodChannel(messenger, "ai.miberel.remote.session").setMethodCallHandler { call, result ->
            when (call.method) {
                "backgroundState" -> result.success(BackgroundSettingsHelper.collectState(this))
                "openBackgroundSettings" -> result.success(
                    // A missing section counts as an unknown one, which opens nothing.
                    BackgroundSettingsHelper.openSettings(this, call.argument<String>("section") ?: ""),
                )
                "startKeepAlive" -> {
                    val intent = Intent(this, SessionKeepAliveService::class.java)
                    // From API 26 a service started from the background must promise to go
                    // foreground, which SessionKeepAliveService does on each start command.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent)
                    } else {
                        startService(intent)
                    }
                    result.success(null)
                }
                "stopKeepAlive" -> {
                    stopService(Intent(this, SessionKeepAliveService::class.java))
                    result.success(null)
                }
                "requestMediaProjection" -> {
                    startActivity(
                        Intent(this, PermissionRequestTransparentActivity::class.java)
                            .setAction("REQUEST_MEDIA_PROJECTION"),
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        BackgroundSettingsHelper.logPreviousExitReason(this)
    }
}
