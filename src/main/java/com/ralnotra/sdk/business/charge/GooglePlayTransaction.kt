/*
 * Wraps one Google Play Billing purchase together with its PurchaseData so the shared transaction
 * logic can read order, product, time and region values from it. buildRequestParams turns the
 * purchase into the field map sent for server checking. When PurchaseData leaves money or currency
 * empty, it fills them from the product registry. consumeOrAcknowledge picks the Billing call from
 * the shared state. purchaseTime only yields a value once that state marks the purchase verified.
 */
package com.ralnotra.sdk.business.charge

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.ralnotra.sdk.business.LazyValue
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter

/**
 * Android-specific transaction implementation using Google Play Billing.
 */
class GooglePlayTransaction(
    private val mBillingClient: BillingClient,
    val purchase: Purchase,
    private val ext: PurchaseData
) : PlatformTransaction(false) {

    override fun buildRequestParams(products: ProductTypeRegistry): Map<String, Any?> {
        val userKey = SdkState.loginSdk.getUid()
        val gaid = SdkState.deviceInfo.did
        // The data field joins login uid, Play order id and device id with commas, e.g.
        // "u1,GPA.1,d9", and is wrapped in a LazyValue.
        var ts = "$userKey,${purchase.orderId},$gaid"
        val data = LazyValue(ts)

        val pid = productId

        // Fallback money and currency for the product
        val productInfo = products.loadPair(pid)

        // Money prefers ext.hashKey. When that is null or empty, it falls back to the registry
        // pair's first value, or to an empty string when the product is unknown or the pair value
        // is null. Currency below follows the same rule with ext.appId and the pair's second
        // value.
        var money = ext.hashKey
        if (money.isNullOrEmpty()) {
            money = ""
            if (productInfo != null) {
                money = productInfo.first ?: ""
            }
        }
        var currency = ext.appId
        if (currency.isNullOrEmpty()) {
            currency = ""
            if (productInfo != null) {
                currency = productInfo.second ?: ""
            }
        }
        // Throws if no activity is currently held, so this must run while an activity is
        // available.
        val packageName = ActivityHolder.current()!!.packageName

        val map: MutableMap<String, Any> = LinkedHashMap()
        map["purchase_token"] = purchase.purchaseToken
        map["purchase_signature"] = purchase.signature
        map["product_id"] = pid
        map["data"] = data
        map["money"] = money
        map["currency"] = currency
        map["package_name"] = packageName
        // Exactly one of order_sn and v is sent: order_sn when the tag is non-empty, otherwise v
        // with the fixed value "3".
        val tag = ext.tag
        if (!tag.isNullOrEmpty()) {
            map["order_sn"] = tag
        } else {
            map["v"] = "3"
        }
        return map
    }

    override fun consumeOrAcknowledge() {
        val state = this.state.value
        // States 2 and 3 (verified or finished) acknowledge the purchase, and any other state
        // consumes it. Both calls are asynchronous and only report failures, without retrying.
        if (state == 2 || state == 3) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            mBillingClient.acknowledgePurchase(params, AcknowledgePurchaseResponseListener { res: BillingResult ->
                if (res.responseCode != BillingClient.BillingResponseCode.OK) {
                    val msg = "code:" + res.responseCode + ",msg:" + res.debugMessage + ",orderSn:" + ext.tag
                    ErrorReporter.report(ErrorInfo("Charge_transaction_finish_error", msg))
                }
            })
        } else {
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            mBillingClient.consumeAsync(params, ConsumeResponseListener { res: BillingResult, _: String ->
                if (res.responseCode != BillingClient.BillingResponseCode.OK) {
                    val msg = "code:" + res.responseCode + ",msg:" + res.debugMessage
                    ErrorReporter.report(ErrorInfo("Charge_transaction_finish_error", msg))
                }
            })
        }
    }

    override val purchaseTime: String?
        get() {
            // Null until the state is verified, and also null for a non-positive Play purchase
            // time. filterPreVerify then declines to filter.
            if (!isVerified) {
                return null
            }
            val time = purchase.purchaseTime
            return if (time > 0L) time.toString() else null
        }

    override val regionCode: String?
        get() {
            var provinceCode = ext.tag
            // A tag longer than two characters gives its first two, e.g. "AB123" yields "AB". A
            // shorter tag falls through to ext.tail, then to the login region and finally the
            // configured country.
            if (!provinceCode.isNullOrEmpty() && provinceCode.length > 2) {
                return provinceCode.substring(0, 2)
            }
            val code = ext.tail
            if (code.isNullOrEmpty()) {
                return SdkState.loginSdk.getRegion() ?: SdkState.appConfig.country
            }
            return code
        }

    override val orderSn: String?
        get() {
            return ext.tag
        }

    override val productId: String
        get() {
            // Only the first product of the purchase is used, and an empty product list throws.
            return purchase.products[0]
        }

    override val orderId: String
        get() {
            return purchase.orderId
        }
}
