/*
 * Creates the app's default notification channel, named after the app, through the platform
 * notification service. The class is a process-wide singleton reached through getInstance, and
 * every setup call uses the same channel id.
 */
package com.ralnotra.sdk.business.notification

import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.helper.DeviceInfoHelper

/**
 * Sets up the app's notification channel (Android 8 and later).
 */
class NotificationManager private constructor() {
    fun setup() {
        // Notification channels exist only from API 26 (O), so on older devices setup returns at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            // This return leaves setup when no context is bound yet; the channel is then created
            // only by a later call.
            val context = ActivityHolder.applicationContext ?: return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            manager.createNotificationChannel(
                NotificationChannel("flow998_default", DeviceInfoHelper.getAppName(), android.app.NotificationManager.IMPORTANCE_DEFAULT)
            )
        }.onFailure { ErrorReporter.report(it) }
    }

    companion object {
        private val instance = NotificationManager()

        fun getInstance(): NotificationManager = instance
    }
}
