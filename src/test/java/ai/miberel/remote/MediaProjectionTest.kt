package ai.miberel.remote

import android.app.Activity
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.ResultReceiver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MediaProjectionTest {
    /** Plays the system's side of a granted projection, keeping the callback it is started with. */
    private class SystemProjection : Binder() {
        var callback: IMediaProjectionCallback? = null

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (IMediaProjection.Stub.getDefaultTransactionName(code) == "start") {
                data.enforceInterface(IMediaProjection.Stub.DESCRIPTOR)
                callback = IMediaProjectionCallback.Stub.asInterface(data.readStrongBinder())
            }
            return true
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun consent(action: String?, receiver: ResultReceiver? = null) = Robolectric.buildActivity(
        PermissionRequestTransparentActivity::class.java,
        Intent().setAction(action).apply { receiver?.let { putExtra("MEDIA_PROJECTION_RESULT_RECEIVER", it) } },
    ).setup().get()

    private fun answer(activity: Activity, resultCode: Int, data: Intent?) = shadowOf(activity).run {
        receiveResult(nextStartedActivityForResult.intent, resultCode, data)
    }

    private fun capture(projection: Binder?) = Robolectric.buildService(
        MainService::class.java,
        Intent(app, MainService::class.java).setAction("INIT_MEDIA_PROJECTION_AND_SERVICE").putExtra(
            "MEDIA_PROJECTION_RES_INTENT",
            Intent().putExtras(Bundle().apply {
                putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection)
            }),
        ),
    ).create().startCommand(0, 1)

    @Test
    fun requestOpensConsentForResultAndOtherActionsFinish() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("success null", main.send(SESSION, "requestMediaProjection").toString())
        val request = shadowOf(main).nextStartedActivity
        assertEquals(PermissionRequestTransparentActivity::class.java.name, request.component!!.className)
        assertEquals("REQUEST_MEDIA_PROJECTION", request.action)

        val activity = consent(request.action)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(201, consent.requestCode)
        val expected = app.getSystemService(MediaProjectionManager::class.java)!!
            .createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        assertTrue(expected.filterEquals(consent.intent))
        assertFalse(activity.isFinishing)
        assertTrue(consent("OTHER").isFinishing)
        assertTrue(consent(null).isFinishing)
    }

    @Test
    fun grantStartsMainServiceWithConsentData() {
        val activity = consent("REQUEST_MEDIA_PROJECTION")
        val data = Intent().putExtra("token", 1)
        answer(activity, Activity.RESULT_OK, data)
        val service = shadowOf(activity).nextStartedService
        assertEquals(MainService::class.java.name, service.component!!.className)
        assertEquals("INIT_MEDIA_PROJECTION_AND_SERVICE", service.action)
        assertSame(data, service.getParcelableExtra<Intent>("MEDIA_PROJECTION_RES_INTENT"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun denialSendsMinus100ToReceiverElseAsResult() {
        var sent: Int? = null
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                sent = resultCode
            }
        }
        val withReceiver = consent("REQUEST_MEDIA_PROJECTION", receiver)
        answer(withReceiver, Activity.RESULT_CANCELED, null)
        assertEquals(-100, sent)
        assertTrue(withReceiver.isFinishing)

        val alone = consent("REQUEST_MEDIA_PROJECTION")
        answer(alone, Activity.RESULT_OK, null)
        assertEquals(-100, shadowOf(alone).resultCode)
        assertTrue(alone.isFinishing)
        assertNull(shadowOf(alone).nextStartedService)
    }

    @Test
    fun serviceMirrorsScreenUntilDestroyed() {
        val displays = app.getSystemService(DisplayManager::class.java)!!
        val controller = capture(SystemProjection())
        val service = shadowOf(controller.get())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, controller.get().foregroundServiceType)
        assertEquals("ScreenCapture", service.lastForegroundNotification.channelId)
        val metrics = app.resources.displayMetrics
        val mirror = displays.displays.single { it.displayId != 0 }
        assertEquals(metrics.widthPixels to metrics.heightPixels, mirror.width to mirror.height)

        controller.destroy()
        assertEquals(1, displays.displays.size)
        assertTrue(ShadowLog.getLogsForTag("MediaProjection").any { it.msg == "Content Recording: stopping projection" })
    }

    @Test
    fun serviceStopsItselfWithoutProjectionOrWhenSystemStopsIt() {
        assertTrue(shadowOf(capture(null).get()).isStoppedBySelf)

        val projection = SystemProjection()
        val controller = capture(projection)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        projection.callback!!.onStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
