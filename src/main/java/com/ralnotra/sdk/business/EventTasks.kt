/*
 * Runs event work under a catch-all that turns a failure into a null answer.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus

/**
 * Runs a block that answers [eventId] later. If the block throws, the error is reported and
 * [eventId] still gets one null answer, so whoever waits on it is not left hanging.
 */
object EventTasks {
    fun run(eventId: Int, block: () -> Unit) {
        try {
            // Only errors thrown before block returns are caught; anything it hands to other
            // threads is outside this try.
            block()
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            EventBus.post(eventId, null, true)
        }
    }
}
