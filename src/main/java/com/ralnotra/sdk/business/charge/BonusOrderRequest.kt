/*
 * Fetches server-granted bonus orders and hands each to a finish handler, then reports the outcome
 * as a ChargeBonus flow event. requestBonus registers an EventBus callback first, so its id exists
 * before the POST to the bonus endpoint goes out. The response handler checks the decoded list and
 * dispatches either the list or null to that id. The callback then makes sure the logged-in user
 * is unchanged and turns each (orderSn, productId) pair into a BonusOrderItem for dispatchTran.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.http.RegionRedirect
import com.ralnotra.sdk.common.util.ErrorMapper
import com.ralnotra.sdk.common.util.JsonUtil
import io.github.aakira.napier.Napier

/**
 * Fetches bonus orders granted by the server and passes each one to ChargeFinishHandler through
 * dispatchTran, which notifies it directly.
 */
internal class BonusOrderRequest {

    /**
     * Runs BonusRequestPoster on the TaskExecutor instead of the caller's thread.
     */
    fun postBonusRequest() {
        TaskExecutor.execute(BonusRequestPoster)
    }

    fun requestBonus(finishHandler: ChargeFinishHandler) {
        // The user id is captured when the request starts, so the callback can detect a login
        // switch before the response arrives.
        val userId = SdkState.loginSdk.getUid()
        val callbackId = EventBus.get().register<List<String>?> { _, orders, _ ->
            val currentUserId = SdkState.loginSdk.getUid()
            // An empty id or a different user drops the whole response and reports failure, so
            // orders are never credited to the wrong account.
            if (currentUserId.isNullOrEmpty() || currentUserId != userId) {
                ErrorReporter.report(ErrorInfo("HandlerBonus uid changed"))
                EventBus.dispatch(FlowEvent.ChargeBonus.ordinal, 0, ResultCode.Fail.ordinal)
                return@register
            }
            if (orders == null) {
                EventBus.dispatch(FlowEvent.ChargeBonus.ordinal, 0, ResultCode.Fail.ordinal)
                return@register
            }
            // A list holding only the time element has no orders, but it still counts as success
            // below.
            if (orders.size > 1) {
                // orders[0] is the request time, followed by (orderSn, productId) pairs
                var i = 1
                while (i < orders.size) {
                    // For ["t","sn1","p1","sn2","p2"], i=1 yields sn1/p1, i=3 yields sn2/p2, and
                    // i=5 ends the loop; i+1 stays in range because the response handler rejects
                    // even-sized lists.
                    val productId = orders[i + 1]
                    val orderSn = orders[i]
                    Napier.d { "HandlerBonus orderSn=$orderSn, product=$productId" }
                    val bonusOrder = BonusOrderItem(orderSn, productId)
                    bonusOrder.setUidAndVersion(currentUserId, 1, false, "")
                    val verifyResult = ChargeTransactionHandler.VerifyResult(
                        currentUserId, false, 2, null, orderSn, 1, null, false, ""
                    )
                    // Each order is dispatched one at a time inside the loop, before the single
                    // success event below.
                    finishHandler.dispatchTran(bonusOrder, verifyResult, ignoreOrderState = true)
                    i += 2
                }
            }
            // Success is reported once, after every pair has been dispatched.
            EventBus.dispatch(FlowEvent.ChargeBonus.ordinal, 1, ResultCode.Success.ordinal)
        }
        ApiRequests.sendRedirectRequest(
            "/sdk/api/bonus",
            RegionRedirect(SdkState.region, SdkState.appConfig.country),
            HttpRequest("POST", ""),
            emptyMap(),
            6
        ) { error, response, ctx ->
            if (error != null) {
                // A transport error sends null, which the callback turns into a ChargeBonus
                // failure.
                EventBus.dispatch(callbackId, null)
                return@sendRedirectRequest
            }
            try {
                val body = response!!.string()!!
                val content = JsonUtil.getObject(body, "content") ?: throw Exception("content empty")
                val data = JsonUtil.getString(content, "data") ?: throw Exception("content[data] empty")
                val orders = ApiRequests.parseEncodedList(data)
                Napier.d { "HandlerBonus - $orders" }
                // The list must be odd-sized: one time element followed by whole pairs.
                if (orders.size % 2 != 1) {
                    throw Exception("content[data] not odd")
                } else if (orders[0] != ctx["time"]) {
                    throw Exception("content[data] time invalid")
                }
                EventBus.dispatch(callbackId, orders)
            } catch (cause: Throwable) {
                ErrorReporter.report(ErrorMapper.map(cause, "HandlerBonus resp err"))
                EventBus.dispatch(callbackId, null)
            }
        }
    }

    /**
     * Presents a server-granted order as a PlatformTransaction, with no request parameters, no
     * purchase time and an empty consumeOrAcknowledge.
     */
    private class BonusOrderItem(_orderSn: String, _productId: String) : PlatformTransaction(
        false
    ) {
        override val orderSn: String = _orderSn
        override val productId: String = _productId

        /**
         * The country is read from the app config on each access, not fixed at construction.
         */
        override val regionCode: String get() = SdkState.appConfig.country

        /**
         * orderSn serves as the order id too.
         */
        override val orderId: String get() = orderSn

        override fun buildRequestParams(products: ProductTypeRegistry): Map<String, Any> = emptyMap()

        override val purchaseTime: String? get() = null

        override fun consumeOrAcknowledge() {}
    }
}
