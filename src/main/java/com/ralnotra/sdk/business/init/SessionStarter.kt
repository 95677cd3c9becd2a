/*
 * Sends the session start event and periodic heartbeat events. The start event tags the launch as
 * a replay, the first recorded open or a later open. It uses a first-open time stored once and
 * then reused.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.SessionCounters
import com.ralnotra.sdk.business.push.EventReporter
import com.ralnotra.sdk.common.storage.Storage
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

internal object SessionStarter {
    const val HEARTBEAT_INTERVAL = 60L
    private val isFirstHeartbeat = atomic(true)

    // First element is true when the first-open time was stored just now.
    val firstOpenInfo: Pair<Boolean, String> by lazy {
        val saved = Storage.get()!!.getString("fopen_time")
        if (saved == null) {
            // Whole seconds, truncated. A startTimeMillis of 12_345_678 is stored as "12345".
            val value = (SdkState.startTimeMillis / 1000).toString()
            Storage.get()!!.putString("fopen_time", value, true)
            Pair(true, value)
        } else {
            Pair(false, saved)
        }
    }

    fun sendStart(replay: Boolean = false) {
        // A replay is tagged "3" whether or not this is the first open.
        val source = if (replay) "3"
        else if (firstOpenInfo.first) "1" else "2"
        SdkState.eventReporter.logSdk(EventReporter.PATH_START, mapOf("f" to source), paramType = EventReporter.PARAM_USER)
    }

    fun sendHeartbeat() {
        Napier.d { "pushHeartBeat" }
        SessionCounters.instance.saveHeartbeat()
        SdkState.eventReporter.logEvent("heartbeat1", mapOf(
            "type" to "1",
            "h_time" to if (isFirstHeartbeat.value) "1" else "2",
            "c_time" to System.currentTimeMillis()
        ))
        isFirstHeartbeat.value = false
    }
}
