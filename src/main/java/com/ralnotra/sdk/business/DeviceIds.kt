/*
 * Gives the advertising id, preferring the live value over one stored earlier, and starts the
 * in-app update.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.business.init.AppUpdater
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.storage.Storage

/** The advertising id, and the update check that remote config asks for. */
object DeviceIds {
    /** The advertising id this device has given before; null when none is known. */
    fun fetch(): String? = Storage.getInstance()?.getString(StorageScope.of(StorageKeys.SignatureHelper).key)?.ifEmpty { null }

    /**
     * The stored id is used only when getGaid returns null.
     */
    fun getAdvertisingId(): String? = ActivityHolder.getGaid(ErrorReporter) ?: fetch()

    /** Remote config "update" = "flag,extra": starts the in-app update, forced when flag is 1. */
    fun checkUpdate(force: Boolean, @Suppress("UNUSED_PARAMETER") extra: String?) {
        AppUpdater().startUpdate(force)
    }
}
