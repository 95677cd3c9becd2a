/*
 * Starts a purchase for one product: it looks up the product, optionally creates a server order,
 * and launches the billing flow. requestOrder logs the attempt, registers a callback and asks the
 * manager to record the product id. The callback finds the product and calls placeOrder. With no
 * ext, placeOrder launches the purchase at once. Otherwise it POSTs an order request and, on a
 * valid reply, stores the returned product type and launches the purchase with the server orderSn.
 * Each failure stage dispatches a Charge event with its own result code.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_ChargeOptions
import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.SdkInfo
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.util.ErrorMapper
import com.ralnotra.sdk.common.util.IdGenerator
import com.ralnotra.sdk.common.util.JsonUtil

internal class ChargeOrder(private val manager: ChargeManager) {

    companion object {
        private val logger = Logger(ChargeOrder::class)
    }

    /**
     * Computed once per instance from the device id and used as a request parameter key, always
     * sent with the value "100".
     */
    private val uidKey = IdGenerator.generate(SdkInfo.deviceId())

    fun requestOrder(options: Flow998_ChargeOptions) {
        logger.log { "requestOrder start" }
        // A null ext is logged as an empty string.
        SdkState.eventReporter.logEvent(
            "js_order",
            mapOf(
                "product_id" to options.productId,
                "ext" to (options.ext ?: "")
            )
        )
        val productId = options.productId
        val ext = options.ext
        // Receives a product map keyed by product id, or null when the lookup failed.
        val callbackId = EventBus.get().register<Map<String, PlatformProduct>?> { _, products, _ ->
            if (products == null) {
                logger.d { "handle,no product=$productId" }
                // A null map and a missing entry use different codes: ChargeProductFail here,
                // ChargeProductError below.
                EventBus.dispatch(FlowEvent.Charge.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
                return@register
            }
            val product = products[productId]
            if (product == null) {
                logger.d { "handle,no product=$productId" }
                EventBus.dispatch(FlowEvent.Charge.ordinal, 0, ResultCode.ChargeProductError.ordinal)
                return@register
            }
            placeOrder(product, ext)
        }
        // The callback id goes along with the single product id, so the lookup result reaches the
        // callback above.
        manager.recordProducts(listOf(productId), callbackId)
    }

    private fun placeOrder(product: PlatformProduct, ext: String?) {
        // Null or empty ext skips the server order, and the purchase starts without an order id.
        if (ext.isNullOrEmpty()) {
            manager.billing.launchPurchaseFlow(product, null)
            return
        }
        val callbackId = EventBus.get().register<Pair<String, Int>?> { _, orderResult, _ ->
            if (orderResult == null) {
                logger.d { "requestOrder,fail" }
                EventBus.dispatch(FlowEvent.Charge.ordinal, 0, ResultCode.ChargeOrderFail.ordinal)
                return@register
            }
            // The server-returned type is stored for this product before the purchase flow starts.
            manager.productStore.putType(product.productId, orderResult.second)
            manager.billing.launchPurchaseFlow(product, orderResult.first)
        }
        ApiRequests.sendRequest(
            HttpRequest("POST", SdkState.buildRegionUrl("/sdk/api/request")),
            mapOf(
                "money" to product.priceValue,
                "currency" to product.currencyCode,
                "product_name" to product.productName,
                "product_id" to product.productId,
                uidKey to "100",
                "ext" to ext
            ),
            7
        ) { error, response, ctx ->
            if (error != null) {
                EventBus.dispatch(callbackId, null)
                return@sendRequest
            }
            try {
                val body = response!!.string()!!
                val content = JsonUtil.getObject(body, "content") ?: throw Exception("content empty")
                val data = JsonUtil.getString(content, "data") ?: throw Exception("content[data] empty")
                val orderParts = ApiRequests.parseEncodedList(data)
                // At least orderSn, type and time are needed; for ["sn9","2","t"] this yields
                // Pair("sn9", 2), and extra elements are ignored.
                if (orderParts.size < 3) {
                    throw Exception("content[data] invalid=$data")
                }
                val orderSn = orderParts[0]
                // A non-numeric type throws, so the callback receives null and reports
                // ChargeOrderFail.
                val typeValue = orderParts[1].toIntOrNull()
                    ?: throw Exception("content[data]productType invalid=$data")
                // The third element must echo the time in the request context, or the reply is
                // rejected.
                if (orderParts[2] != ctx["time"]) {
                    throw Exception("content[data]time invalid=$data")
                }
                EventBus.dispatch(callbackId, Pair(orderSn, typeValue))
            } catch (cause: Throwable) {
                // Every parsing or validation failure is reported, then ends as ChargeOrderFail
                // through the null dispatch.
                ErrorReporter.report(ErrorMapper.map(cause, "HandlerCharge_requestOrder_error"))
                EventBus.dispatch(callbackId, null)
            }
        }
    }
}
