/*
 * A Napier Antilog that maps each Napier level to its android.util.Log priority. It writes the
 * message followed by any throwable's stack trace, one per line.
 */
package com.ralnotra.sdk.common.logger

import android.util.Log
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel

/** Napier's output, written to android.util.Log; the tag defaults to "Flow998". */
class LogTree : Antilog() {
    override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
        val level = when (priority) {
            LogLevel.VERBOSE -> Log.VERBOSE
            LogLevel.DEBUG -> Log.DEBUG
            LogLevel.INFO -> Log.INFO
            LogLevel.WARNING -> Log.WARN
            LogLevel.ERROR -> Log.ERROR
            LogLevel.ASSERT -> Log.ASSERT
        }
        // A null message or throwable is left out, so neither the word "null" nor a blank line is
        // written.
        val text = listOfNotNull(message, throwable?.let { Log.getStackTraceString(it) }).joinToString("\n")
        Log.println(level, tag ?: "Flow998", text)
    }
}
