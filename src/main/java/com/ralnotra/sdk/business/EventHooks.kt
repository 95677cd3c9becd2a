package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.FilteredEvent
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.helper.dialog.LoadingDialog

/** Account calls in progress; only touched by the bus worker, which runs the hooks. */
private var canNotLogoutCalls = 0

/**
 * Hook of the account calls (Login, Link, LinkSwitch, Unlink, UpdateUser): while any of them runs,
 * CanLogout is cleared, so a Logout waits until they are answered.
 */
fun eventHookCanNotLogout(type: Int) {
    if (type == FilteredEvent.BEGIN) {
        if (canNotLogoutCalls++ == 0) EventBus.clearEvent(FlowEvent.CanLogout.ordinal)
    } else if (canNotLogoutCalls > 0 && --canNotLogoutCalls == 0) {
        // An answer without a started call (a repeated answer) changes nothing.
        EventBus.trigger(FlowEvent.CanLogout.ordinal)
    }
}

/**
 * Hook of Charge and ChargeRecovery: the loading dialog shows while the call runs.
 */
object ChargeLoadingHook {
    fun eventHookLoading(type: Int) {
        TaskExecutor.postToMain {
            try {
                if (type == FilteredEvent.BEGIN) {
                    LoadingDialog.instance.show()
                } else if (LoadingDialog.instanceLazy.isInitialized()) {
                    LoadingDialog.instance.dismiss()
                }
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
        }
    }
}
