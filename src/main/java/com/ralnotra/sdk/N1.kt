/*
 * Declares native entry points implemented in a native library, which init loads by the name in
 * SdkInfo.Environment through ReLinker, using the current activity as context.
 */
package com.ralnotra.sdk

import android.content.Context
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.SdkInfo
import com.getkeepsafe.relinker.ReLinker

object N1 {
    external fun a(context: Context, appId: String): String

    external fun b(key: String): String

    external fun c(dec: String, enc: String): String

    external fun d(publicKey: String): Array<String>

    external fun e(): Int

    // Loads the native library that implements the external functions above
    fun init() {
        try {
            // If there is no current activity, this throws and, like any load failure, is reported
            // and swallowed, so init returns normally either way.
            val activity = ActivityHolder.activity!!
            ReLinker.loadLibrary(activity, SdkInfo.Environment.libraryName)
        } catch (error: Throwable) {
            ErrorReporter.report(error)
        }
    }
}
