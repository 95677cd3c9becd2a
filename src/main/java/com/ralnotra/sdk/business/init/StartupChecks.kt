/*
 * Runs a native check and starts the push heartbeat manager. Check failures are only reported, and
 * startup goes on.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.N1
import com.ralnotra.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier

internal object StartupChecks {

    fun runNativeCheck() {
        try {
            val nativeCheck = N1.e()
            Napier.i { "native check=$nativeCheck" }
            // A zero result becomes an exception, so it is reported through the same catch as a
            // throw from N1.e().
            if (nativeCheck == 0) {
                throw Exception("native check=0")
            }
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    fun startHeartbeat() {
        PushHeartBeatManager.getInstance().startPushHeartBeat()
    }
}
