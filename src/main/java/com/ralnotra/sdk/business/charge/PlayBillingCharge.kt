/*
 * Bridges the SDK's charge flow to the Google Play Billing client: it connects and reconnects the
 * client, queries product prices, launches purchases, and recovers current and historical
 * purchases. Results return as EventBus posts keyed by event indexes. Grouped registrations merge
 * the answers of parallel per-type queries before one combined post. A first-in, first-out list of
 * claim slots pairs each launched purchase flow with the next purchase-update callback, and a
 * 10-second timer may claim the slot first. initBillingClient must run before the product query
 * and purchase-launch methods, because they dereference the client with !!.
 */
package com.ralnotra.sdk.business.charge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.EventTasks
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.SdkInfo
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.Codec
import com.ralnotra.sdk.common.util.obfuscate
import com.safedk.android.utils.Logger
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

/**
 * Takes the ChargeManager only for its productStore. The store maps product ids to a numeric type,
 * which picks in-app or subscription queries and filters history recovery.
 */
internal class PlayBillingCharge constructor(val manager: ChargeManager) {

    /**
     * Claim slots for launched purchase flows that are waiting for a purchase-update callback,
     * oldest first. A slot leaves the list when the listener pops it or when its timeout removes
     * it.
     */
    private val pendingCharges = ArrayList<ClaimSlot>()
    /**
     * Set by the first completed queryPurchases group, so the history recovery event is posted at
     * most once per instance.
     */
    private val recoveryRunning = atomic(false)
    fun getChannelId(): String = SdkInfo.channel
    /**
     * Opens the Play Store subscriptions page for this app's package, narrowed to one product when
     * sku is non-empty. For example, sku "gold" appends &sku=gold after URL encoding. Launch
     * errors, including a null current activity, are reported rather than thrown.
     */
    fun openSubscriptionManagement(sku: String?) {
        var url = "https://play.google.com/store/account/subscriptions?package=${ActivityHolder.appContext!!.packageName}"
        if (!sku.isNullOrEmpty()) {
            url += "&sku=${Codec.urlEncode(sku)}"
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                // Restricting the intent to the Play Store package means only that app can handle
                // the URL.
                setPackage("com.android.vending")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(ActivityHolder.currentActivity()!!, intent)
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }


    // ==================== Google Play 交易回调 ====================
    private var billingClient: BillingClient? = null

    /**
     * Registers the first-recovery handler, then builds the client with a purchase-update listener
     * and starts the connection.
     */
    fun initBillingClient() {
        EventBus.instance().register(
            "ChargeGoogleFirstRecoverySuccess",
            EventBinding(FlowEvent.ChargeGoogleFirstRecoverySuccess.ordinal, ::onChargeGoogleFirstRecoverySuccess)
                .dependsOn(FlowEvent.ChargeProductTypes.ordinal)
        )

        billingClient = BillingClient.newBuilder(ActivityHolder.appContext!!)
            .setListener { billingResult, list ->
                val tranIndex = pendingCharges.removeFirstOrNull()?.let { slot ->
                    if (slot.claimed.compareAndSet(false, true)) slot.index else null
                }
                Napier.d { "onPurchasesUpdated - $billingResult, list - $list" }
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // Each purchase is wrapped with the profile id that launchPurchaseFlow
                        // set, so order data can be read back. The list is posted even when it is
                        // empty or tranIndex is null.
                        val transactionList = ArrayList<PlatformTransaction>()
                        if (!list.isNullOrEmpty()) {
                            for (p in list) {
                                val data = PurchaseData(p.accountIdentifiers?.obfuscatedProfileId)
                                transactionList.add(GooglePlayTransaction(billingClient!!, p, data))
                            }
                        }
                        EventBus.post(
                            FlowEvent.ChargeTransactions.ordinal,
                            ChargeManager.ChargeTransactionsData(tranIndex, transactionList),
                            true
                        )
                    }
                    else -> {
                        // Maps Play response codes onto SDK result codes. Timeouts and service
                        // unavailability share ChargeTransactionTimeout, and any unlisted code
                        // becomes ChargeTransactionFail.
                        val error = when (billingResult.responseCode) {
                            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> ResultCode.ChargeTransactionTimeout
                            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> ResultCode.ChargeNotSupport
                            BillingClient.BillingResponseCode.USER_CANCELED -> ResultCode.ChargeTransactionCancel
                            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> ResultCode.ChargeTransactionTimeout
                            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> ResultCode.ChargeNotSupport
                            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> ResultCode.ChargeProductFail
                            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> ResultCode.ChargeParamsError
                            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> ResultCode.ChargeTranscationOwned
                            else -> ResultCode.ChargeTransactionFail
                        }
                        // Failures without a claimed slot are dropped, since no waiting charge
                        // event exists to complete.
                        if (tranIndex != null) {
                            ErrorReporter.report(ErrorInfo("charge err", ErrorMapper.map(error)))
                            EventBus.postResult(tranIndex, false, error.ordinal)
                        }
                    }
                }
            }
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // A successful connection enables charging by making the charge count
                        // function return 1. A disconnect sets it back to 0.
                        SdkState.setChargeCanCountFn { 1 }
                    }
                    // Transient service errors retry the connection after 5 seconds with this same
                    // listener. Retries therefore repeat until a non-transient result arrives.
                    BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                        // 延迟重连
                        TaskExecutor.schedule(5.0.seconds) {
                            billingClient!!.startConnection(this)
                        }
                    }
                    else -> {
                        // 其他错误
                        ErrorReporter.report(ErrorInfo("charge startConnection-${billingResult.responseCode}"))
                    }
                }
            }

            // Called when an established connection drops. It marks charging unavailable and
            // schedules a reconnect in 5 seconds with the same listener.
            override fun onBillingServiceDisconnected() {
                SdkState.setChargeCanCountFn { 0 }
                // 可以尝试重新连接
                TaskExecutor.schedule(5.0.seconds) {
                    billingClient!!.startConnection(this)
                }
            }
        })

    }

    /**
     * 获取商品信息
     */
    @Suppress("DEPRECATION")
    private fun querySkuDetails(type: Int, skuList: List<String>, eventIndex: Int) {

        // Legacy SkuDetails query, used as a fallback when the product-details API reports
        // FEATURE_NOT_SUPPORTED. Type 0 selects in-app; any other value selects subscriptions.
        // Each callback posts one result to eventIndex: a map keyed by sku, or null.
        EventTasks.run(eventIndex) {
            val params = SkuDetailsParams.newBuilder()
            if (type == 0) {
                params.setType(BillingClient.SkuType.INAPP).setSkusList(skuList) // 商品是一次性购买
            } else {
                params.setType(BillingClient.SkuType.SUBS).setSkusList(skuList) // 商品是订阅模式
            }
            billingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                    val resMap = LinkedHashMap<String, PlatformProduct>()

                    skuDetailsList.forEach {
                        // 商品ID
                        resMap[it.sku] = PlatformProduct(
                            productId = it.sku,
                            productName = it.title,
                            displayPrice = it.price,
                            currencyCode = it.priceCurrencyCode,
                            priceValue = it.priceAmountMicros.formatAmount(),
                            platformData = it
                        )
                    }
                    EventBus.post(eventIndex, resMap, true)
                } else {
                    // An OK response with an empty list is not reported as an error; it is only
                    // posted as null.
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        // 商品是否支持
                        val msg = "sku code-${billingResult.responseCode},msg-${billingResult.debugMessage}"
                        ErrorReporter.report(Exception(msg))
                    }
                    EventBus.post(eventIndex, null, true)
                }

            }
        }
    }

    /**
     * 获取商品信息
     */
    fun queryProductLocales(skuList: List<String>, eventIndex: Int) {

        // Splits ids by the product store's type: types 1 and 2 go to the in-app query, type 3 to
        // subscriptions, and unknown types to both. For example, a (type 1), b (type 3) and c
        // (unknown) give in-app [a, c], subs [b, c] and types {0, 1}.
        val inAppSkuList = ArrayList<String>()
        val subsSkuList = ArrayList<String>()
        val types = LinkedHashSet<Int>()
        Napier.d { "getProductLocales, list - $skuList" }
        for (productId in skuList) {
            val type = manager.productStore.findTypeById(productId)
            if (type == 1 || type == 2) {
                inAppSkuList.add(productId)
                types.add(0)
            } else if (type == 3) {
                subsSkuList.add(productId)
                types.add(1)
            } else {
                inAppSkuList.add(productId)
                subsSkuList.add(productId)
                types.add(0)
                types.add(1)
            }
        }

        val totalMap = LinkedHashMap<String, PlatformProduct>()
        // The group expects one post per queried type, and each non-null map is merged into
        // totalMap. When the handler sees tag -1, it posts the merged map to eventIndex. A product
        // returned by both queries keeps the later entry.
        val groupId = EventBus.instance().register<Map<String, PlatformProduct>?>(types.size) { tag, map, ctx ->
            if (map != null) {
                totalMap.putAll(map)
            }
            if (tag == -1) {
                Napier.i { "getProductLocales, totalMap - $totalMap" }
                EventBus.post(eventIndex, totalMap)
            }
        }
        types.forEach { type ->
            EventTasks.run(groupId) {
                val productParams = QueryProductDetailsParams.newBuilder()
                if (type == 0) {
                    val productList = ArrayList<QueryProductDetailsParams.Product>(inAppSkuList.size)
                    for (skuId in inAppSkuList) {
                        productList.add(
                            QueryProductDetailsParams.Product
                                .newBuilder()
                                .setProductId(skuId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                    }
                    productParams.setProductList(productList)
                } else {
                    val productList = ArrayList<QueryProductDetailsParams.Product>(subsSkuList.size)
                    for (skuId in subsSkuList) {
                        productList.add(
                            QueryProductDetailsParams.Product
                                .newBuilder()
                                .setProductId(skuId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                        )
                    }
                    productParams.setProductList(productList)
                }
                billingClient!!.queryProductDetailsAsync(productParams.build()) { billingResult, productDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                        val resMap = LinkedHashMap<String, PlatformProduct>()
                        productDetailsList.forEach {
                            when (it.productType) {
                                BillingClient.ProductType.INAPP -> {
                                    // In-app details are expected to carry a one-time offer; a
                                    // null offer throws here.
                                    val offerDetails = it.oneTimePurchaseOfferDetails!!
                                    val product = PlatformProduct(
                                        productId = it.productId,
                                        productName = it.name,
                                        displayPrice = offerDetails.formattedPrice,
                                        currencyCode = offerDetails.priceCurrencyCode,
                                        priceValue = offerDetails.priceAmountMicros.formatAmount(),
                                        platformData = it
                                    )
                                    resMap[it.productId] = product
                                }
                                BillingClient.ProductType.SUBS -> {
                                    // For subscriptions, the price comes from the last offer and
                                    // its last pricing phase. A product without offers or phases
                                    // is left out of the map.
                                    val offerDetails = it.subscriptionOfferDetails?.lastOrNull()
                                    if (offerDetails != null) {
                                        val priceDetails = offerDetails.pricingPhases.pricingPhaseList.lastOrNull()
                                        if (priceDetails != null) {
                                            resMap[it.productId] = PlatformProduct(
                                                productId = it.productId,
                                                productName = it.name,
                                                displayPrice = priceDetails.formattedPrice,
                                                currencyCode = priceDetails.priceCurrencyCode,
                                                priceValue = priceDetails.priceAmountMicros.formatAmount(),
                                                platformData = it
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        EventBus.post(groupId, resMap, true)
                    } else {
                        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            // 商品是否支持
                            val msg = "code-${billingResult.responseCode},msg-${billingResult.debugMessage}"
                            ErrorReporter.report(Exception(msg))

                            // On FEATURE_NOT_SUPPORTED, the same id list is retried through
                            // querySkuDetails with groupId. The legacy query then supplies this
                            // type's post to the group instead.
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                                // 不支持新接口，改用旧接口再试一次
                                querySkuDetails(type, if (type == 0) inAppSkuList else subsSkuList, groupId)
                                return@queryProductDetailsAsync
                            }
                        }
                        // Other failures, and an OK response with no products, still post null.
                        // This meets the group's expected count, so the merged map is still
                        // delivered.
                        EventBus.post(groupId, null, true)
                    }
                }
            }
        }


    }

    /**
     * 商品购买
     */
    @Suppress("DEPRECATION")
    fun launchPurchaseFlow(platProduct: PlatformProduct, orderSn: String?) {
        // Builds purchase parameters from whichever details object the product was loaded with:
        // ProductDetails from queryProductLocales, or SkuDetails from the legacy fallback.
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
        if (platProduct.platformData is ProductDetails) {
            val productDetails = platProduct.platformData
            val productDetailsParamsList = when (productDetails.productType) {
                BillingClient.ProductType.INAPP -> {
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )
                }
                BillingClient.ProductType.SUBS -> {
                    // Subscriptions are bought with the first offer's token. Without offer
                    // details, or for another product type, the charge ends with ChargeNotSupport.
                    val si = productDetails.subscriptionOfferDetails
                    if (si != null) {
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setOfferToken(si[0].offerToken)
                                .setProductDetails(productDetails)
                                .build()
                        )
                    } else {
                        null
                    }
                }
                else -> null
            }
            if (productDetailsParamsList == null) {
                EventBus.postResult(FlowEvent.Charge.ordinal, false, ResultCode.ChargeNotSupport.ordinal)
                return
            }
            billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList)
        } else {
            ErrorReporter.report(Exception("charge use sku"))
            // Any platformData that is not ProductDetails is cast to SkuDetails. Another type
            // throws ClassCastException, which is not caught here.
            billingFlowParamsBuilder.setSkuDetails(platProduct.platformData as SkuDetails)
        }

        // The country in the profile id is a fixed code when SdkInfo.isCn is set. Otherwise it is
        // the login SDK's country, falling back to the app config country.
        val country = if (SdkInfo.isCn) {
            "de"
        } else {
            SdkState.loginSdk.getCountry() ?: SdkState.appConfig.country
        }
        // The account id is derived from the device id. The profile id packs four caret-separated
        // fields: orderSn^priceValue^currencyCode^country. With orderSn null, priceValue 4.99, USD
        // and US, it is ^4.99^USD^US. The purchase listener and queryPurchases read it back
        // through accountIdentifiers into PurchaseData.
        val flowParams = billingFlowParamsBuilder
            .setIsOfferPersonalized(true)
            .setObfuscatedAccountId(SdkState.deviceInfo.did.obfuscate())
            .setObfuscatedProfileId(
                "${orderSn ?: ""}^${platProduct.priceValue}^${platProduct.currencyCode}^$country"
            )
            .build()
        // Launch errors and thrown exceptions, such as having no current activity, end the charge
        // with ChargeTransactionFail.
        try {
            val launchResult = billingClient!!.launchBillingFlow(ActivityHolder.currentActivity()!!, flowParams)
            if (launchResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // 交易等待
                val tranContext = ClaimSlot(FlowEvent.Charge.ordinal)
                pendingCharges.add(tranContext)
                // If no purchase callback claims the slot within 10 seconds, the timer claims it,
                // removes it and completes the Charge event with success. The compareAndSet lets
                // only one of the timer and the listener use the slot's index.
                TaskExecutor.schedule(10.0.seconds) {
                    if (tranContext.claimed.compareAndSet(false, true)) {
                        Napier.d { "charge,tranContext timeout" }
                        pendingCharges.remove(tranContext)
                        EventBus.postResult(tranContext.index, true, ResultCode.Success.ordinal)
                    }
                }
            } else {
                ErrorReporter.report(ErrorInfo("Google charge error", "responseCode:${launchResult.responseCode}"))
                EventBus.postResult(FlowEvent.Charge.ordinal, false, ResultCode.ChargeTransactionFail.ordinal)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            EventBus.postResult(FlowEvent.Charge.ordinal, false, ResultCode.ChargeTransactionFail.ordinal)
        }
    }

    /**
     * 查询未消费需发货的订单
     */
    fun queryPurchases(index: Int) {

        // Queries current subscriptions and in-app purchases in parallel, then posts their
        // combined list to ChargeTransactions with the caller's index.
        val types = listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)

        val totalList = ArrayList<PlatformTransaction>()
        // The group waits for two posts, one per type; the handler treats tag -1 as the merged
        // result.
        val rIndex = EventBus.instance().register<List<PlatformTransaction>?>(types.size) { tag, array, ctx ->
            if (array != null) {
                totalList.addAll(array)
            }
            if (tag == -1) {
                // Only the first completed group in this instance triggers history recovery; later
                // calls just forward the list.
                if (recoveryRunning.compareAndSet(false, true)) {
                    // 首次恢复订单
                    val activeProductIds = LinkedHashSet<String>()
                    totalList.forEach {
                        // Every element added to this group is a GooglePlayTransaction.
                        val pay = it as GooglePlayTransaction
                        // Acknowledged purchases count as active, so history recovery skips their
                        // product ids.
                        if (pay.purchase.isAcknowledged) {
                            activeProductIds.add(it.productId)
                        }
                    }
                    EventBus.post(
                        FlowEvent.ChargeGoogleFirstRecoverySuccess.ordinal, activeProductIds
                    )
                }
                EventBus.post(FlowEvent.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(index, totalList))
            }
        }
        types.forEach {
            val inapp = it == BillingClient.ProductType.INAPP
            EventTasks.run(rIndex) {
                // With a null client, this task posts nothing to the group.
                billingClient?.let { client ->
                    val queryParams = QueryPurchasesParams.newBuilder().setProductType(
                        if (inapp) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
                    ).build()
                    client.queryPurchasesAsync(queryParams) { res, list ->
                        val responseCode = res.responseCode
                        Napier.i { "chargeRecovery, responseCode=$responseCode, list=${list.size}" }
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            val dataList = ArrayList<PlatformTransaction>()
                            list.forEach { it1 ->
                                val data = PurchaseData(it1.accountIdentifiers?.obfuscatedProfileId)
                                dataList.add(GooglePlayTransaction(billingClient!!, it1, data))
                            }
                            EventBus.post(rIndex, dataList, true)
                        } else {
                            val msg = "queryPurchasesAsync fail,code=$responseCode"
                            ErrorReporter.report(Exception(msg))
                            // A failed query posts null, so the group still receives its expected
                            // number of posts.
                            EventBus.post(rIndex, null, true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the first recovery. It queries purchase history for both in-app and subscription
     * types, and each response is handled separately.
     */
    private fun onChargeGoogleFirstRecoverySuccess(tag: Int, activeProductIds: Set<String>, ctx: EventHandlerContext) {
        Napier.i { "activeProductIds - $activeProductIds" }
        listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS).forEach { type ->
            billingClient?.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(type).build()
            ) { res, list ->
                handlePurchaseHistory(activeProductIds, res, list)
            }
        }
    }

    /**
     * Turns one history response into PurchaseCharge records for products that are known to the
     * store, are not type 1, and are not among the active acknowledged ids. It posts them without
     * a charge index. A failed response is reported and dropped, and since both types are queried,
     * up to two posts result.
     */
    private fun handlePurchaseHistory(
        activeProductIds: Set<String>, res: BillingResult, list: List<PurchaseHistoryRecord>?
    ) {
        val responseCode = res.responseCode
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            val msg = "queryPurchaseHistoryAsync fail,code=$responseCode"
            ErrorReporter.report(Exception(msg))
            return
        }
        val txList = ArrayList<PurchaseCharge>()
        list?.forEach { it1 ->
            // 历史订单
            val productId = it1.products.getOrNull(0) ?: return@forEach

            val type = manager.productStore.findTypeById(productId)
            if (type == null || type == 1) {
                // 未知类型或类型 1 的商品不恢复
                return@forEach
            }

            Napier.d { "queryPurchaseHistoryAsync - ${it1.originalJson}" }
            if (!activeProductIds.contains(productId)) {
                // A non-positive purchase time is replaced by the current time, so 0 becomes now.
                val time = if (it1.purchaseTime > 0) it1.purchaseTime else System.currentTimeMillis()
                txList.add(PurchaseCharge(productId, it1.purchaseToken, it1.signature, time))
            }
        }
        if (txList.isNotEmpty()) {
            EventBus.post(FlowEvent.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(null, txList))
        }
    }

    fun onChargeRetry(retryCount: Int) {
    }

    /**
     * Starts the activity after logging the call; a null intent is ignored.
     */
    fun safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity: Activity, intent: Intent?) {
        Logger.d(
            "SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V"
        )
        if (intent == null) {
            return
        }
        activity.startActivity(intent)
    }

    fun handleSqls(sqls: List<String>) { }

}
