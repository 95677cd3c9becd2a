/*
 * Waits for a PlatformLogin event on the EventBus. It calls success as soon as the event is
 * present, and calls failure after the given number of three-second checks finds none.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun retry(
    success: () -> Unit,
    failure: (() -> Unit)? = null,
    attempts: Int = 3
) {
    if (EventBus.get().hasEvent(FlowEvent.PlatformLogin.ordinal)) return success()

    // With attempts = 3, checks run at 3, 6 and 9 seconds. remaining drops to 2, then 1, then 0,
    // and at 0 failure runs.
    var remaining = attempts
    // the task returns true to be checked again after the delay
    TaskExecutor.schedule(3.0.toDuration(DurationUnit.SECONDS)) {
        if (EventBus.get().hasEvent(FlowEvent.PlatformLogin.ordinal)) {
            success()
            false
        } else if (--remaining > 0) {
            true
        } else {
            failure?.invoke()
            false
        }
    }
}
