/*
 * Holds fixed SDK constants and reads per-app settings from the application's manifest meta-data
 * on demand. metaData serves both defaultApiIp and UrlScheme.ServerScheme, and it queries
 * PackageManager on every read, so nothing is cached. Until ActivityHolder has an application
 * context, every meta-data read yields null.
 */
package com.ralnotra.sdk.common

import android.content.pm.PackageManager
import com.ralnotra.sdk.business.SdkState

/** Build constants, and the settings read from the manifest's meta-data. */
object SdkInfo {
    const val VERSION = "1.0.0"

    object Environment {
        /** The native library behind N1 (lib<name>.so). */
        const val libraryName = "flow998"
    }

    /** The Unity GameObject that receives ad callbacks. */
    const val unityTarget = "Flow998_SDK"

    /** The distribution channel: Google Play's id. */
    const val channel = "100"

    const val provider = "firebase"

    /** This is the overseas build. */
    const val isCn = false

    /**
     * Reads SdkState.deviceInfo on each call instead of storing the id.
     */
    fun deviceId(): String = SdkState.deviceInfo.did

    /** The address the API host is pinned to: meta-data flow998_api_ip, "" when unset. */
    val defaultApiIp: String get() = metaData("flow998_api_ip").orEmpty()

    /** A meta-data value of the app as text, null when absent or before a context is bound. */
    internal fun metaData(key: String): String? {
        val ctx = ActivityHolder.applicationContext ?: return null
        val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        // toString turns numeric or boolean meta-data into text; for example, an integer 5 comes
        // back as "5".
        return info.metaData?.get(key)?.toString()
    }
}

/**
 * ServerScheme falls back to "https" both before a context is bound and when the key is missing.
 */
object UrlScheme {
    /** meta-data flow998_server_scheme; "https" when unset. */
    val ServerScheme: String get() = SdkInfo.metaData("flow998_server_scheme") ?: "https"
}
