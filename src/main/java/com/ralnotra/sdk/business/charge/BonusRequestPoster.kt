/*
 * Posts a ChargeBonus event each time it runs and only logs the answer.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.common.event.EventBus
import io.github.aakira.napier.Napier

/**
 * This is a () -> Unit so TaskExecutor can run it. It posts a ChargeBonus call, which starts a
 * bonus-order request (ChargeManager.callChargeBonus); the callback only logs the result code.
 */
internal object BonusRequestPoster : () -> Unit {
    override fun invoke() {
        postChargeBonus()
    }

    private fun postChargeBonus() {
        // Only the ret code of the answer is used; message and data are ignored.
        EventBus.post<Any>(FlowEvent.ChargeBonus.ordinal) { retCode, _, _ ->
            Napier.i { "HandlerBonus ret - $retCode" }
        }
    }
}
