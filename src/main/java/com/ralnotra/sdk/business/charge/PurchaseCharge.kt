package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.business.VerifyPayload
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.Clock

class PurchaseCharge(
    private val productId: String,
    val purchaseToken: String,
    val signature: String,
    private val purchaseTime: Long,
) : PlatformTransaction(true)  {

    private val orderId: String = "${Clock.hash("${SdkState.session.userId()}^$productId^$purchaseTime")}"

    override fun consumeOrAcknowledge() {
        // 命中该标记时记录 token，供 filterPreVerify 过滤
        val uidAndVersion = uidAndVersion.value
        if (uidAndVersion != null) {
            if (uidAndVersion.second.endsWith("^9999^2")) {
                StorageProvider.obtain(Storage).put(
                    "t_filter_token_${Clock.hash(purchaseToken)}",
                    true
                )
            }
        }
    }

    override fun getPlatformPayload(): String? = null

    override fun getPurchaseTime(): String? = if (isPending() && purchaseTime > 0) purchaseTime.toString() else null

    override fun getRegionCode(): String? = SdkState.loginSdk.regionCode() ?: SdkState.appConfig.country

    override fun getProductId(): String = productId

    override fun getOrderId(): String = orderId

    override fun filterPreVerify(uid: String): Boolean {
        // 检查是否已处理
        if (isFinished()) {
            val cacheKey = "t_filter_token_${Clock.hash(purchaseToken)}"
            if (Storage.getInstance()!!.getBoolean(cacheKey)) {
                return true
            }
        }
        return super.filterPreVerify(uid)
    }

    override fun buildRequestParams(products: ProductTypeRegistry): Map<String, Any> {
        val uid = SdkState.loginSdk.gameUid()
        val tImei = SdkState.deviceInfo.deviceId


        return mutableMapOf(
            "purchase_token" to purchaseToken,
            "purchase_signature" to signature,
            "product_id" to productId,
            "data" to VerifyPayload("$uid,${getOrderId()},$tImei"),
            "package_name" to ActivityHolder.getContext()!!.packageName,
            "" to "3"
        )
    }
}
