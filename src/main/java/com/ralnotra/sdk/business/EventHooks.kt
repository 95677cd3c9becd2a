/*
 * Two begin/end hooks for hooked event handlers: one gates Logout on the CanLogout event, the
 * other shows the loading dialog for charge calls.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.HookedEventHandler
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.helper.dialog.LoadingDialog

/**
 * Hook of the account calls (Login, Link, LinkSwitch, Unlink, UpdateUser): CanLogout is cleared
 * when one starts and set again when it is answered, so a Logout waits for the running call.
 */
fun eventHookCanNotLogout(type: Int) {
    // Any type other than BEGIN counts as the end, so every kind of end sets CanLogout again.
    if (type == HookedEventHandler.BEGIN) {
        EventBus.clearEvent(FlowEvent.CanLogout.ordinal)
    } else {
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
                if (type == HookedEventHandler.BEGIN) {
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
