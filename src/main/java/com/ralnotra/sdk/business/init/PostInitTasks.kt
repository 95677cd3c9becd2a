/*
 * Calls N1.init and then StartupChecks.runNativeCheck, in that order, on the caller's thread.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.N1

/**
 * Work that follows SDK init: loads the native library and runs its start-up check. Failures are
 * only reported.
 */
internal object PostInitTasks {
    fun run() {
        N1.init()
        StartupChecks.runNativeCheck()
    }
}
