package ai.miberel.remote

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class SessionChannelTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun logs(prefix: String) =
        ShadowLog.getLogsForTag("SessionContinuity").map { it.msg }.filter { it.startsWith(prefix) }

    private fun state(vendor: Boolean, coloros: Boolean) = mapOf(
        "service_running" to false, "battery_exempt" to false, "background_restricted" to false,
        "device_idle" to false, "vendor_settings" to vendor, "vendor_coloros" to coloros,
    )

    @Test
    fun backgroundStateFollowsManufacturer() {
        ShadowBuild.setManufacturer("Redmi")
        assertEquals(state(vendor = true, coloros = false), start().send(SESSION, "backgroundState").value)
        ShadowBuild.setManufacturer("OnePlus")
        assertEquals(state(vendor = false, coloros = true), start().send(SESSION, "backgroundState").value)
    }

    @Test
    fun openBackgroundSettingsStartsFirstAcceptedScreen() {
        val activity = start()
        assertEquals(true, activity.send(SESSION, "openBackgroundSettings", mapOf("section" to "battery")).value)
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:ai.miberel.remote", battery.dataString)
        assertTrue(battery.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        ShadowBuild.setManufacturer("realme")
        assertEquals(true, activity.send(SESSION, "openBackgroundSettings", mapOf("section" to "vendor")).value)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        assertEquals(false, activity.send(SESSION, "openBackgroundSettings", mapOf("section" to "other")).value)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(emptyList<String>(), logs("System background settings unavailable"))

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(false, activity.send(SESSION, "openBackgroundSettings", mapOf("section" to "app")).value)
        assertEquals(listOf("System background settings unavailable; section=app"), logs("System"))
    }

    @Test
    fun keepAliveHoldsLocksOnceUntilStopped() {
        val activity = start()
        assertEquals("success null", activity.send(SESSION, "startKeepAlive").toString())
        val intent = shadowOf(activity).nextStartedService
        val controller = Robolectric.buildService(SessionKeepAliveService::class.java, intent)
            .create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(3, service.lastForegroundNotificationId)
        val notification = service.lastForegroundNotification
        assertEquals("SessionKeepAlive", notification.channelId)
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className,
        )
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        val wifi = shadowOf(activity.getSystemService(WifiManager::class.java))
        assertTrue(wakeLock.isHeld)
        assertEquals(1, wifi.activeLockCount)
        assertEquals(true, (activity.send(SESSION, "backgroundState").value as Map<*, *>)["service_running"])

        controller.startCommand(0, 2)
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock())
        assertEquals(1, wifi.activeLockCount)

        assertEquals("success null", activity.send(SESSION, "stopKeepAlive").toString())
        assertEquals(intent.component, shadowOf(activity).nextStoppedService.component)
        controller.destroy()
        assertFalse(wakeLock.isHeld)
        assertEquals(0, wifi.activeLockCount)
        assertFalse(SessionKeepAliveService.isRunning())
    }

    @Test
    fun removedTaskLogsStateAndStopsService() {
        val controller = Robolectric.buildService(SessionKeepAliveService::class.java).create().startCommand(0, 1)
        controller.get().onTaskRemoved(null)
        assertEquals(1, logs("reason=task_removed state={service_running=true").size)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun startLogsNewestPreviousExit() {
        start()
        assertEquals(emptyList<String>(), logs("previous_exit"))
        val activityManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
        for ((reason, at) in listOf(ApplicationExitInfo.REASON_CRASH to 1_000L, ApplicationExitInfo.REASON_LOW_MEMORY to 2_000L)) {
            activityManager.addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName("ai.miberel.remote")
                    .setReason(reason).setImportance(100).setTimestamp(at).build(),
            )
        }
        start()
        assertEquals(listOf("previous_exit reason=3 importance=100 at=2000"), logs("previous_exit"))
    }
}
