package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.common.event.EventBus
import io.github.aakira.napier.Napier

/**
 * This is a () -> Unit so TaskExecutor can run it. The listener only logs ChargeBonus result
 * codes.
 */
internal object BonusListenerRegistrar : () -> Unit {
    override fun invoke() {
        registerListener()
    }

    private fun registerListener() {
        EventBus.post<Any>(FlowEvent.ChargeBonus.ordinal) { retCode, _, _ ->
            Napier.i { "HandlerBonus ret - $retCode" }
        }
    }
}
