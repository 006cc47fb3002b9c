/*
 * A foreground service that keeps the process and network active while the app is out of view.
 * Each start command posts the low-priority ongoing notification and promotes the service to the
 * foreground. A partial CPU wake lock and a high-performance Wi-Fi lock are taken only once per
 * service instance. The static running flag is set here and cleared in onDestroy, and
 * BackgroundSettingsHelper.collectState reads it. Removing the app's task stops the service, and
 * destruction releases whichever locks are still held.
 */
package ai.miberel.remote

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

class SessionKeepAliveService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    companion object {
        /**
         * Volatile because the flag is written on the service's thread and may be read from other
         * threads through isRunning().
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }

    /**
     * Returning null means the service is start-only; nothing can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Creating a channel that already exists
        // again is allowed, so repeated start commands are fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "SessionKeepAlive",
                "连接保持",
                NotificationManager.IMPORTANCE_LOW,
            )
            channel.description = "切换应用时保持终端和远程桌面连接"
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
        // Tapping the notification brings back the app's launcher task, or starts it if none
        // exists, rather than stacking a new MainActivity.
        val openApp = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, "SessionKeepAlive")
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_stat_logo)
            .setContentTitle("比特远控")
            .setContentText("正在保持终端和远程桌面连接")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setLocalOnly(true)
            .setContentIntent(pendingIntent)
            .build()
        // From API 34 the foreground service type must be declared explicitly, here as special
        // use. Both branches use notification id 3, so later start commands update the same
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                3,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(3, notification)
        }
        running = true
        // The null check makes repeated start commands reuse the existing lock instead of
        // acquiring more. With reference counting off, one release in onDestroy frees it no matter
        // how often acquire ran.
        if (wakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "remoteapp:session",
            ).apply {
                setReferenceCounted(false)
                acquire()
            }
            // Below API 23 there is no battery optimization, so the app counts as exempt.
            val ignoringBatteryOptimizations = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                powerManager.isIgnoringBatteryOptimizations(packageName)
            Log.i(
                "SessionKeepAlive",
                "Session keep-alive running; CPU held=${wakeLock?.isHeld}; " +
                    "battery exempt=$ignoringBatteryOptimizations",
            )
        }
        if (wifiLock == null) {
            // Failure to get a Wi-Fi lock is only logged, so the service keeps running with just
            // the CPU lock. wifiLock stays null, and the next start command tries again.
            try {
                val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "remoteapp:session",
                ).apply {
                    setReferenceCounted(false)
                    acquire()
                }
            } catch (error: RuntimeException) {
                Log.w("SessionKeepAlive", "Wi-Fi lock unavailable: $error")
            }
        }
        // If the system kills the process, the service is not recreated on its own; something must
        // start it again.
        return START_NOT_STICKY
    }

    /**
     * Logs the continuity state before stopping, so the log shows the conditions at the moment the
     * task was swiped away.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        BackgroundSettingsHelper.logState(this, "task_removed")
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        running = false
        // Releases only a held lock, because releasing one that is not held throws.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
        Log.i("SessionKeepAlive", "Session keep-alive stopped; CPU lock released")
        super.onDestroy()
    }

}
