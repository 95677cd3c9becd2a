/*
 * Reads device, screen and app facts for the SDK, mostly through the current activity and
 * application context held by ActivityHolder. Most lookups run inside try blocks and fall back to
 * a fixed value such as false, "0x0", "0.0.0", an empty string or null when anything throws,
 * including a missing activity. getDeviceId keeps its result in Storage under "device_id", so the
 * first id it produces is returned by later calls. isAppInForeground combines two ActivityManager
 * probes, and each probe gives false on failure.
 */
package com.ralnotra.sdk.helper

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

import com.ralnotra.sdk.business.getStorage
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.IdGenerator

import io.github.aakira.napier.Napier

import java.util.UUID

internal object DeviceInfoHelper {
    /**
     * True when either probe sees this package in front; the task check runs only when the process
     * check returns false.
     */
    fun isAppInForeground(): Boolean {
        return isAppRunningForeground() || isTopActivityOwnApp()
    }

    fun isAppRunningForeground(): Boolean {
        return try {
            val activityManager =
                ActivityHolder.getActivity()!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val packageName: String = ActivityHolder.applicationContext!!.packageName
            val appProcesses =
                activityManager.runningAppProcesses ?: return false
            // A process counts only if its name equals the package name exactly and its importance
            // is foreground.
            for (appProcess in appProcesses) {
                if (appProcess.processName == packageName
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                ) {
                    return true
                }
            }
            false
        } catch (ignore: Throwable) {
            false
        }
    }

    fun isTopActivityOwnApp(): Boolean {
        return try {
            val activityManager =
                ActivityHolder.getActivity()!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Asks for at most one task, the most recent, and compares the package of its top
            // activity with this app's package.
            val runningTasks =
                activityManager.getRunningTasks(1)
            if (runningTasks.isNotEmpty()) {
                val topActivityInfo = runningTasks[0].topActivity
                val packageName = topActivityInfo!!.packageName
                if (packageName == ActivityHolder.applicationContext!!
                        .packageName
                ) {
                    return true
                }
            }
            false
        } catch (ignore: Throwable) {
            false
        }
    }

    fun getScreenSize(): String {
        return try {
            // From API 30 the size is the window bounds minus system bar insets, e.g. bounds
            // 1080x2400 with top 80 and bottom 130 give "1080x2190".
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val windowMetrics =
                    ActivityHolder.getActivity()!!.windowManager.currentWindowMetrics
                val insets = windowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars()
                    )
                val width = (windowMetrics.bounds.width()
                        - insets.left - insets.right)
                val height = (windowMetrics.bounds.height() - insets.bottom - insets.top)
                width.toString() + "x" + height
            } else {
                // Before API 30 the width and height come from the default display's metrics, read
                // through the deprecated API.
                @Suppress("DEPRECATION")
                val metrics = DisplayMetrics()

                ActivityHolder.getActivity()!!.windowManager.defaultDisplay.getMetrics(metrics)
                metrics.widthPixels.toString() + "x" + metrics.heightPixels
            }
        } catch (error: Throwable) {
            Napier.e(error, "DeviceInfoHelper") { "getScreenSize fail" }
            "0x0"
        }
    }

    /**
     * A device counts as a tablet when its layout size class is large or above, or its physical
     * diagonal is at least 7 inches; this method uses the passed context and has no try.
     */
    fun isTablet(context: Context): Boolean {
        val isLargeLayout =
            context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // Pixels divided by dots per inch give each side in inches, e.g. 1200/240 = 5.0 and
        // 1920/240 = 8.0, so the diagonal is sqrt(25 + 64) ≈ 9.43.
        val x: Double = Math.pow(
            (metrics.widthPixels / metrics.xdpi).toDouble(),
            2.0
        )
        val y: Double = Math.pow(
            (metrics.heightPixels / metrics.ydpi).toDouble(),
            2.0
        )
        val screenInches = Math.sqrt(x + y)
        return isLargeLayout || screenInches >= 7.0
    }

    /**
     * A stored "device_id" is returned as is; only when none exists is a new id derived, saved and
     * returned.
     */
    fun getDeviceId(): String {
        val storage = Storage.getInstance()!!
        var value = storage.getString("device_id")
        if (value != null) {
            return value
        }

        // If reading ANDROID_ID throws, the error is logged and value stays null, which the next
        // check turns into a random UUID.
        try {
            value = Settings.Secure.getString(
                ActivityHolder.getActivity()!!.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (error: Throwable) {
            Napier.e(error, "DeviceInfoHelper") { "getDeviceId fail" }
        }

        // Fall back to a random id when ANDROID_ID is missing or all zeros
        if (value.isNullOrEmpty() || "^0+$".toRegex().containsMatchIn(value)) {
            value = UUID.randomUUID().toString()
        }
        Storage.getStorage().putString("device_id", value)
        return value
    }

    /**
     * Avoids repeating the brand when the model already starts with it; the comparison is
     * case-sensitive, so model "X1" from maker "Acme" becomes the maker, a space, then "X1".
     */
    fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            IdGenerator.capitalize(model)
        } else {
            IdGenerator.capitalize(manufacturer) + " " + model
        }
    }

    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getPackageVersion(): String {
        return try {
            val packageInfo = ActivityHolder.getActivity()!!.packageManager.getPackageInfo(
                ActivityHolder.applicationContext!!.packageName,
                PackageManager.GET_CONFIGURATIONS
            )
            // Below API 28 only the int versionCode exists; from 28 the long code is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                "${packageInfo.versionName}.${packageInfo.versionCode}"
            } else {
                "${packageInfo.versionName}.${packageInfo.longVersionCode}"
            }
        } catch (error: Throwable) {
            Napier.e(error, "DeviceInfoHelper") { "getPackageVersion fail" }
            "0.0.0"
        }
    }

    /**
     * Only ORIENTATION_LANDSCAPE gives true; portrait and any other value give false. The activity
     * lookup is outside any try.
     */
    fun isLandscape(): Boolean {
        return when (ActivityHolder.getActivity()!!.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> true
            Configuration.ORIENTATION_PORTRAIT -> false
            else -> false
        }
    }

    fun getAppName(): String {
        return try {
            val packageManager: PackageManager = ActivityHolder.getActivity()!!.packageManager
            val packageInfo = packageManager.getPackageInfo(
                ActivityHolder.applicationContext!!.packageName,
                0
            )
            // A label set as literal text rather than as a resource leaves labelRes at 0, whose
            // lookup throws, so this method returns the empty string.
            val labelRes = packageInfo.applicationInfo!!.labelRes
            ActivityHolder.applicationContext!!.resources.getString(labelRes)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Decodes the launcher icon resource into a bitmap; BitmapFactory returns null when the
     * resource can't be decoded as an image, and any exception also gives null.
     */
    fun getAppIcon(): Bitmap? {
        return try {
            val applicationInfo = ActivityHolder.getActivity()!!.packageManager.getApplicationInfo(
                ActivityHolder.applicationContext!!.packageName,
                0
            )
            val iconResId = applicationInfo.icon
            BitmapFactory.decodeResource(
                ActivityHolder.applicationContext!!.resources,
                iconResId
            )
        } catch (ignore: Throwable) {
            null
        }
    }
}
