/*
 * Helps keep the remote session alive in the background by logging diagnostics and opening
 * settings screens. collectState and logState give a snapshot of battery exemption, background
 * restriction, idle mode, keep-alive service status and the manufacturer-family checks.
 * logPreviousExitReason reports why the last process ended. openSettings turns a section name into
 * an ordered list of candidate intents, from batteryOptimizationIntents, vendorSettingsIntents or
 * the app details page. It starts the first one the system accepts.
 */
package ai.miberel.remote

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

object BackgroundSettingsHelper {
    fun logState(context: Context, reason: String) {
        Log.i("SessionContinuity", "reason=$reason state=${collectState(context)}")
    }

    /// 返回只包含布尔值的诊断快照。
    fun collectState(context: Context): Map<String, Boolean> {
        // The version gates pick fixed defaults where an API is missing. battery_exempt is true
        // below API 23, background_restricted is false below API 28, and device_idle is false
        // below API 23.
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return mapOf(
            "service_running" to SessionKeepAliveService.isRunning(),
            "battery_exempt" to (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    power.isIgnoringBatteryOptimizations(context.packageName)
                ),
            "background_restricted" to (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    activityManager.isBackgroundRestricted
                ),
            "device_idle" to (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && power.isDeviceIdleMode
                ),
            "vendor_settings" to isXiaomiFamily(),
            "vendor_coloros" to isOppoFamily(),
        )
    }

    fun logPreviousExitReason(context: Context) {
        // Historical exit reasons exist only from API 30; on older releases the method returns
        // without logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            // pid 0 asks about any process of the package, and maxNum 1 limits the result to the
            // single most recent record.
            val reason = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getHistoricalProcessExitReasons(context.packageName, 0, 1)
                .firstOrNull()
            if (reason != null) {
                Log.i(
                    "SessionContinuity",
                    "previous_exit reason=${reason.reason} importance=${reason.importance} at=${reason.timestamp}",
                )
            }
        } catch (error: RuntimeException) {
            Log.w("SessionContinuity", "Previous process exit reason unavailable")
        }
    }

    fun batteryOptimizationIntents(context: Context): List<Intent> {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The direct exemption request is offered only on API 23+ while the app is not yet exempt.
        // Otherwise the list holds only the general optimization list screen.
        val exemptionIntent = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !power.isIgnoringBatteryOptimizations(context.packageName)
        ) {
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            )
        } else null
        // 直接豁免入口不可用时，系统电池优化列表作为兜底。
        return listOfNotNull(
            exemptionIntent,
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )
    }

    /**
     * Any device for which isOppoFamily() is false gets the two explicit component intents,
     * whatever its manufacturer. If a component does not exist on the device, starting it fails
     * and openSettings moves on to the next candidate.
     */
    fun vendorSettingsIntents(context: Context): List<Intent> =
        if (isOppoFamily()) {
            // OPPO 系设备不提供厂商入口，只使用系统入口。
            emptyList()
        } else {
            listOf(
                Intent().setComponent(
                    ComponentName(
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                    ),
                ).putExtra("package_name", context.packageName).putExtra(
                    "package_label",
                    context.applicationInfo.loadLabel(context.packageManager),
                ),
                Intent().setComponent(
                    ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity",
                    ),
                ),
            )
        }

    /**
     * Matches Build.MANUFACTURER case-insensitively against a fixed set of names. Any other value
     * returns false.
     */
    fun isOppoFamily(): Boolean = Build.MANUFACTURER.lowercase() in
        setOf("oppo", "oneplus", "realme")

    fun isXiaomiFamily(): Boolean = Build.MANUFACTURER.lowercase() in
        setOf("xiaomi", "redmi", "poco")

    /**
     * Returns true as soon as one candidate activity starts. An unknown section returns false at
     * once, with no log line.
     */
    fun openSettings(context: Context, section: String): Boolean {
        val appDetails = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
        // For example, "vendor" on a device where isOppoFamily() is true yields only the app
        // details intent. On other devices it yields the two component intents and then app
        // details.
        val candidates = when (section) {
            "battery" -> batteryOptimizationIntents(context)
            "vendor" -> vendorSettingsIntents(context) + appDetails
            "app" -> listOf(appDetails)
            else -> return false
        }
        for (intent in candidates) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
                // An unresolvable intent throws ActivityNotFoundException, a RuntimeException,
                // which the catch below absorbs.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (error: RuntimeException) {
                // 继续尝试下一个候选入口。
            }
        }
        // Reached only when every candidate failed to start.
        Log.w("SessionContinuity", "System background settings unavailable; section=$section")
        return false
    }
}
