/*
 * A transparent trampoline activity that gets screen-capture consent from the user. Only the
 * "REQUEST_MEDIA_PROJECTION" action opens the system consent dialog; every other action finishes
 * at once. A grant hands the system's result intent to MainService as the
 * "MEDIA_PROJECTION_RES_INTENT" extra. A denial reports the code -100, either to a ResultReceiver
 * passed in by the caller or as this activity's own result. The activity finishes after the dialog
 * returns, whatever the outcome.
 */
package ai.miberel.remote

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

class PermissionRequestTransparentActivity : Activity() {
    val TAG = "permissionRequest"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate PermissionRequestTransparentActivity: intent.action: ${intent.action}")
        when (intent.action) {
            "REQUEST_MEDIA_PROJECTION" -> {
                val mediaProjectionManager =
                    getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // From API 34 the request is tied to the default display's config. Older releases
                // use the plain intent.
                val intentForMediaProjection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                } else {
                    mediaProjectionManager.createScreenCaptureIntent()
                }
                // The user's answer arrives in onActivityResult with request code 201.
                startActivityForResult(intentForMediaProjection, 201)
            }

            else -> {
                // Any other action, or a missing one, does nothing except close the activity.
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            201 -> {
                // A grant only counts with RESULT_OK and a non-null data intent, since that intent
                // is what the service needs to start capture.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    startMediaProjectionService(data)
                } else {
                    // Tell the sender that media projection was denied, or that no result intent
                    // came back.
                    val resultReceiver = intent?.getParcelableExtra<ResultReceiver>("MEDIA_PROJECTION_RESULT_RECEIVER")
                    if (resultReceiver != null) {
                        resultReceiver.send(-100, null)
                    } else {
                        // No receiver supplied: report the denial as this activity's result.
                        setResult(-100)
                    }
                }
            }

            else -> {}
        }
        // Runs for every request code, so the activity never outlives a single consent round.
        finish()
    }

    /**
     * Forwards the consent intent unchanged to MainService, tagged with the action
     * "INIT_MEDIA_PROJECTION_AND_SERVICE".
     */
    fun startMediaProjectionService(data: Intent?) {
        Log.d(TAG, "Launch MainService")
        val serviceIntent = Intent(this, MainService::class.java).apply {
            action = "INIT_MEDIA_PROJECTION_AND_SERVICE"
            putExtra("MEDIA_PROJECTION_RES_INTENT", data)
        }
        // From API 26 the service starts as a foreground service, which the platform then requires
        // to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }
}
