/*
 * Clears every status-bar notification of this app through the system notification service, using
 * a singleton reached through getInstance.
 */
package com.ralnotra.sdk.business.push

import android.content.Context
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter

/**
 * Push notifications shown for this app.
 */
class PushManager private constructor() {
    /** Removes this app's notifications from the status bar. */
    fun clear() {
        runCatching {
            // Returns without doing anything when no application context is bound. Exceptions from
            // the service are reported, not thrown.
            val context = ActivityHolder.applicationContext ?: return
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).cancelAll()
        }.onFailure { ErrorReporter.report(it) }
    }

    companion object {
        private val instance = PushManager()

        fun getInstance(): PushManager = instance
    }
}
