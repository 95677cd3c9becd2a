/*
 * Sends each caught throwable to the log and then to one destination: straight to
 * FirebaseCrashlytics until setSink installs a LogSink, and to that sink afterwards. The volatile
 * sink is read once into s, so a concurrent setSink cannot switch destinations in the middle of
 * one report. All failures inside reporting are caught, so report can be called from within catch
 * blocks.
 */
package com.ralnotra.sdk.common

import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

/** Where ErrorReporter sends what it gets once the SDK is set up. */
interface LogSink {
    fun logMessage(value: String)
    fun reportException(throwable: Throwable)
}

/**
 * Logs errors and hands them to Crashlytics: through the sink once setSink has run, directly
 * before that. With pushRuntimeLogEnabled the error text also goes to the sink's runtime log.
 */
object ErrorReporter {
    /** Set from Remote Config "enable_push_runtime_log". */
    val pushRuntimeLogEnabled = atomic(false)

    @Volatile
    private var sink: LogSink? = null

    /**
     * Replaces any earlier sink. Reports made before this call went straight to Crashlytics.
     */
    fun setSink(sink: LogSink) {
        this.sink = sink
    }

    /** Accepted for callers that report codes; nothing reads the mapper. */
    fun setNameMapper(@Suppress("UNUSED_PARAMETER") mapper: (Int) -> String) {}

    fun report(t: Throwable) = report(t, true)

    /** log = false when the caller has already logged t. */
    fun report(t: Throwable, log: Boolean) {
        if (log) Napier.e("report", t, tag = "ErrorReporter")
        try {
            val s = sink
            if (s == null) {
                FirebaseCrashlytics.getInstance().recordException(t)
            } else {
                s.reportException(t)
                // The stack-trace text is sent in addition to reportException, never instead of
                // it.
                if (pushRuntimeLogEnabled.value) s.logMessage(t.stackTraceToString())
            }
        } catch (e: Throwable) {
            // Reporting must never throw back into the caller, nor report itself.
            Napier.w("report failed", e, tag = "ErrorReporter")
        }
    }
}
