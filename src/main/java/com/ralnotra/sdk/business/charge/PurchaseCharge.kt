/*
 * Represents a store purchase that is sent for server verification. Its orderId is derived by
 * hashing the uid, product id and purchase time. When consumeOrAcknowledge sees a version string
 * ending in "^9999^2", it stores a hashed-token flag. filterPreVerify later reads that flag to
 * skip finished purchases before it falls back to the parent's check.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.business.VerifyPayload
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.Clock

class PurchaseCharge(
    override val productId: String,
    val purchaseToken: String,
    val signature: String,
    private val purchaseTimeMs: Long,
) : PlatformTransaction(true)  {

    /**
     * Computed once when the object is built, so it keeps the uid that was current at that moment.
     */
    override val orderId: String = "${Clock.hash("${SdkState.loginSdk.getUid()}^$productId^$purchaseTimeMs")}"

    override fun consumeOrAcknowledge() {
        // 命中该标记时记录 token，供 filterPreVerify 过滤
        val uidAndVersion = uidAndVersion.value
        if (uidAndVersion != null) {
            // The flag key uses the same hashed-token form that filterPreVerify looks up.
            if (uidAndVersion.second.endsWith("^9999^2")) {
                StorageProvider.obtain(Storage).putBoolean(
                    "t_filter_token_${Clock.hash(purchaseToken)}",
                    true
                )
            }
        }
    }

    override val orderSn: String? = null

    /**
     * Reported only for pending purchases that have a positive timestamp; in every other case it
     * is null.
     */
    override val purchaseTime: String? get() = if (isPending && purchaseTimeMs > 0) purchaseTimeMs.toString() else null

    /**
     * The login region takes priority; the app config country is used only when the region is
     * null.
     */
    override val regionCode: String? get() = SdkState.loginSdk.getRegion() ?: SdkState.appConfig.country

    /**
     * A stored flag is honoured only once the purchase is finished.
     */
    override fun filterPreVerify(uid: String): Boolean {
        // 检查是否已处理
        if (isFinished) {
            val cacheKey = "t_filter_token_${Clock.hash(purchaseToken)}"
            if (Storage.getInstance()!!.getBoolean(cacheKey)) {
                return true
            }
        }
        return super.filterPreVerify(uid)
    }

    override fun buildRequestParams(products: ProductTypeRegistry): Map<String, Any> {
        val uid = SdkState.loginSdk.getUid()
        val tImei = SdkState.deviceInfo.did


        // The products registry is not used here. The data payload joins the uid, orderId and
        // device id with commas. The call throws if ActivityHolder has no context.
        return mutableMapOf(
            "purchase_token" to purchaseToken,
            "purchase_signature" to signature,
            "product_id" to productId,
            "data" to VerifyPayload("$uid,$orderId,$tImei"),
            "package_name" to ActivityHolder.getContext()!!.packageName,
            "v" to "3"
        )
    }
}
