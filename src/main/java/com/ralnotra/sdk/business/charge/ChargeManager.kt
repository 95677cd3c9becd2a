/*
 * Handles the charge events on the event bus: setting the result callback, starting a charge,
 * recovery, bonus, product price queries, platform transactions, order completion and subscription
 * management. A callback may only be set after login. The first time it is set, it also starts the
 * billing client, fetches product types, preloads product locales and starts `finishHandler`, and
 * then every set posts a silent recovery. Most actions first check `SdkState.chargeCanCount`: 1
 * means charging is available, 0 means it is unsupported, and 2 means the charge is held back and
 * re-checked later. Incoming transactions are filtered by product type and a pre-verify check on
 * the serial `executor` before `transactionSender` receives them.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_ChargeOptions
import com.ralnotra.sdk.Flow998_DataCharge
import com.ralnotra.sdk.Flow998_DataChargeProduct
import com.ralnotra.sdk.business.ChargeLoadingHook
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.HookedEventHandler
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.executor.SerialQueue
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.storage.DatabaseManager

/**
 * Each collaborator created below is given this manager, and `productStore` is the product cache
 * that they share.
 */
internal class ChargeManager : EventHandler {
    companion object {
        private val LOGGER = Logger(ChargeManager::class)
        /**
         * Because `order_sn` is the primary key, the table keeps at most one status row per order.
         */
        const val TABLE_NAME = "notify_record"
    }

    /**
     * Runs transaction pre-verification off the event caller's thread, one task at a time in
     * submission order.
     */
    val executor: SerialQueue by lazy { TaskExecutor.get("charge") }

    val billing: PlayBillingCharge = PlayBillingCharge(this)
    /**
     * Opened on first use, and the create statement is issued only if the table does not exist
     * yet.
     */
    val storage: DatabaseManager by lazy {
        DatabaseManager("charge", List(1) {
            "create table if not exists $TABLE_NAME(order_sn text primary key,status integer)"
        })
    }
    val transactionSender: ChargeTransactionHandler = ChargeTransactionHandler(this)
    val finishHandler: ChargeFinishHandler = ChargeFinishHandler(this)
    val productStore = ProductTypeRegistry()

    /**
     * Makes sure the one-time setup in `onChargeSetCallback` runs only once, while later calls
     * only replace the callback.
     */
    private var setupDone = false

    /**
     * Becomes true only on the preload path (`callEvent` null) once a non-null result arrives, so
     * a failed preload can be retried later.
     */
    private var productsLoaded = false

    override val listeners: List<EventDefinition<*>>
        get() = emptyList()

    /**
     * The getter builds a new list on every access, and each entry pairs an event id with its
     * handler.
     */
    override val eventHandlers: List<EventRegistration<*, *>>
        get() = listOf(
            EventBinding<Function3<Int, String?, Flow998_DataCharge?, Unit>>(
                FlowEvent.ChargeSetCallback.ordinal
            ) { type, eventArgs, eventHandlerContext ->
                onChargeSetCallback(type, eventArgs, eventHandlerContext)
            }.withIds(FlowEvent.Login.ordinal),

            HookedEventHandler<Flow998_ChargeOptions>(
                FlowEvent.Charge.ordinal,
                { type, eventArgs, eventHandlerContext ->
                    callCharge(type, eventArgs, eventHandlerContext)
                },
                { type -> ChargeLoadingHook.eventHookLoading(type) }
            ).withIds(FlowEvent.ChargeSetCallback.ordinal),

            EventCallHandler<Unit>(
                FlowEvent.ChargeRecoverySilent.ordinal,
                { type, eventArgs, eventHandlerContext ->
                    callChargeRecoverySilent(type, eventArgs, eventHandlerContext)
                }
            ).withIds(FlowEvent.ChargeSetCallback.ordinal, FlowEvent.ChargeCan.ordinal),

            HookedEventHandler<Unit>(
                FlowEvent.ChargeRecovery.ordinal,
                { type, eventArgs, eventHandlerContext ->
                    callChargeRecovery(type, eventArgs, eventHandlerContext)
                },
                { type -> ChargeLoadingHook.eventHookLoading(type) }
            ).withIds(FlowEvent.ChargeSetCallback.ordinal),

            EventCallHandler<Any>(
                FlowEvent.ChargeBonus.ordinal,
                { type, eventArgs, eventHandlerContext ->
                    callChargeBonus(type, eventArgs, eventHandlerContext)
                }
            ),
            EventCallHandler<List<String>>(
                FlowEvent.ChargeProducts.ordinal,
                { type, eventArgs, eventHandlerContext ->
                    callChargeProducts(type, eventArgs, eventHandlerContext)
                }
            ).withIds(FlowEvent.Init.ordinal),
            EventBinding<ChargeTransactionsData>(
                FlowEvent.ChargeTransactions.ordinal
            ) { type, eventArgs, eventHandlerContext ->
                onChargeTransactions(type, eventArgs, eventHandlerContext)
            },
            EventBinding<String>(FlowEvent.ChargeFinished.ordinal) { type, eventArgs, eventHandlerContext ->
                onChargeFinished(type, eventArgs, eventHandlerContext)
            },
            EventBinding<String?>(
                FlowEvent.ManageSubscriptions.ordinal
            ) { type, eventArgs, eventHandlerContext ->
                onManageSubscriptions(type, eventArgs, eventHandlerContext)
            }.withIds(FlowEvent.Init.ordinal)
        )

    /**
     * Called twice, once right away and again after the product types arrive. Once a preload has
     * succeeded, later calls do nothing.
     */
    private fun initProductLocales() {
        if (productsLoaded) {
            return
        }
        LOGGER.log { "initProductLocales start" }
        val productIds = productStore.listIdsByType(0)
        // Type 0 lists every stored product id; all are preloaded only while charging is available.
        if (SdkState.chargeCanCount == 1 && productIds.isNotEmpty()) {
            recordProducts(productIds, null)
        }
    }

    /**
     * Caches every product that the billing query returns. When `callEvent` is given, the result,
     * even a null one, is forwarded to that event, and `productsLoaded` is left unchanged. With a
     * null `callEvent` and a null result, nothing changes at all.
     */
    fun recordProducts(
        list: List<String>,
        callEvent: Int?
    ) {
        val listener = EventBus.get().register<Map<String, PlatformProduct>> { _, result, _ ->
            if (result != null) {
                for (item in result) {
                    productStore.saveLocale(item.value)
                }
                if (callEvent == null) {
                    productsLoaded = true
                }
            }
            if (callEvent != null) {
                EventBus.post(callEvent, result, true)
            }
        }
        billing.queryProductLocales(list, listener)
    }

    /**
     * Returns silently when the user is not logged in, and in that case the callback is not
     * stored.
     */
    private fun onChargeSetCallback(
        type: Int,
        eventArgs: Function3<Int, String?, Flow998_DataCharge?, Unit>,
        eventHandlerContext: EventHandlerContext
    ) {
        LOGGER.log { "onChargeSetCallback" }
        if (!SdkState.loginSdk.isLoggedIn) {
            LOGGER.log { "don't start because login fail" }
            return
        }
        SdkState.chargeCallback.value = eventArgs
        if (!setupDone) {
            // Set before any of the asynchronous work starts, so that a repeated call cannot run
            // the setup a second time.
            setupDone = true
            billing.initBillingClient()
            // Only a non-empty result is merged. After merging, the types are announced and the
            // preload is tried again, because the first attempt may have found no ids.
            ProductTypeRequester(this).fetchProductTypes(Int.MAX_VALUE) { result ->
                if (result != null && result.isNotEmpty()) {
                    productStore.mergeTypes(result)
                    EventBus.post(FlowEvent.ChargeProductTypes.ordinal)
                    initProductLocales()
                }
            }
            // Runs with whatever types are already stored, and if none are stored yet it does
            // nothing.
            initProductLocales()

            finishHandler.start()
        }
        // Posted on every successful callback set, not only the first one.
        EventBus.post<Any>(FlowEvent.ChargeRecoverySilent.ordinal) { initCode, msg, _ ->
            LOGGER.log { "observeStart,recovery silent finish,ret=${initCode},msg=${msg}" }
        }
    }

    /**
     * Chooses the branch by `chargeCanCount`, where 1 or any value other than 0 and 2 starts the
     * order right away. For example, with a count of 2 the handler waits, and when it fires it
     * starts the order if the count has become 1 and reports ChargeNotSupport otherwise.
     */
    private fun callCharge(
        type: Int,
        eventArgs: Flow998_ChargeOptions,
        eventHandlerContext: EventHandlerContext
    ) {
        when (SdkState.chargeCanCount) {
            0 -> {
                ErrorReporter.report(ErrorInfo("charge not support"))
                EventBus.post(type, 0, ResultCode.ChargeNotSupport.ordinal)
            }

            2 -> {
                ErrorReporter.report(ErrorInfo("charge not ready"))
                eventHandlerContext.registration.register<Any> { _, _, _ ->
                    if (SdkState.chargeCanCount == 1) {
                        ChargeOrder(this).requestOrder(eventArgs)
                    } else {
                        EventBus.post(type, 0, ResultCode.ChargeNotSupport.ordinal)
                    }
                }
            }

            else -> {
                LOGGER.log { "charge start" }
                ChargeOrder(this).requestOrder(eventArgs)
            }
        }
    }

    /**
     * Unlike the silent variant, this one refuses to run unless charging is available.
     */
    private fun callChargeRecovery(
        type: Int,
        eventArgs: Unit,
        eventHandlerContext: EventHandlerContext
    ) {
        if (SdkState.chargeCanCount == 1) {
            LOGGER.log { "chargeRecovery start" }
            billing.queryPurchases(type)
            BonusOrderRequest().postBonusRequest()
        } else {
            EventBus.post(type, 0, ResultCode.ChargeNotSupport.ordinal)
        }
    }

    /**
     * Does no availability check and goes straight to the purchase query and the bonus request.
     */
    private fun callChargeRecoverySilent(
        type: Int,
        eventArgs: Unit,
        eventHandlerContext: EventHandlerContext
    ) {
        LOGGER.log { "callChargeRecoverySilent start" }
        billing.queryPurchases(type)
        BonusOrderRequest().postBonusRequest()
    }

    /**
     * Answers with products in the order of the requested ids and drops any id that got no result.
     * For example, a request for [a, b, c] whose data holds c and a yields [a, c]. Both success
     * and failure are posted on the ChargeProducts event.
     */
    private fun callChargeProducts(
        type: Int,
        eventArgs: List<String>,
        eventHandlerContext: EventHandlerContext
    ) {
        if (SdkState.chargeCanCount == 1) {
            val listener =
                eventHandlerContext.registration.register<Map<String, PlatformProduct>> { _, data, _ ->
                    LOGGER.log { "callChargeProducts platformProducts=${data}" }
                    if (data == null) {
                        EventBus.post(
                            FlowEvent.ChargeProducts.ordinal,
                            0,
                            ResultCode.ChargeProductFail.ordinal
                        )
                        return@register
                    }
                    val productsById = mutableMapOf<String, Flow998_DataChargeProduct>()
                    for (entry in data) {
                        // Every returned product is cached, even one that was not among the
                        // requested ids.
                        productStore.saveLocale(entry.value)
                        val product = entry.value
                        productsById[entry.key] = Flow998_DataChargeProduct(
                            product.productId,
                            product.displayPrice,
                            product.priceValue,
                            product.currencyCode
                        )
                    }
                    val products = mutableListOf<Flow998_DataChargeProduct>()
                    for (productId in eventArgs) {
                        val product: Flow998_DataChargeProduct? = productsById[productId]
                        if (product != null) {
                            products.add(product)
                        }
                    }
                    EventBus.post(
                        FlowEvent.ChargeProducts.ordinal,
                        1,
                        ResultCode.Success.ordinal,
                        products
                    )
                }
            LOGGER.log { "callChargeProducts start" }
            billing.queryProductLocales(eventArgs, listener)
        } else {
            LOGGER.log { "callChargeProducts not ready" }
            EventBus.post(type, 0, ResultCode.ChargeNotSupport.ordinal)
        }
    }

    /**
     * Ignores its argument and hands `finishHandler` to the bonus request.
     */
    private fun callChargeBonus(
        type: Int,
        eventArgs: Any?,
        eventHandlerContext: EventHandlerContext
    ) {
        BonusOrderRequest().requestBonus(finishHandler)
    }

    data class ChargeTransactionsData(
        val callEvent: Int?,
        val trans: List<PlatformTransaction>
    ) {
        /**
         * Logs only the number of transactions, not their contents.
         */
        override fun toString(): String {
            return "callEvent=${callEvent},trans=${trans.size}"
        }
    }

    /**
     * Sends transactions down one of two paths. The direct path is taken when no product type is
     * found or matched, or for a ChargeRecovery caller. The pre-verify path runs on the executor:
     * transactions whose id is not kept pass through, kept ones that pass the filter are reported,
     * finished with false and dropped, and the rest are sent. For example, kept A is filtered out
     * and unkept B is sent, which gives [B]. If every transaction is dropped, the caller gets
     * success.
     */
    private fun onChargeTransactions(
        type: Int,
        eventArgs: ChargeTransactionsData,
        eventHandlerContext: EventHandlerContext
    ) {
        LOGGER.log { "onChargeTransactions,data=${eventArgs}" }
        // The event is consumed first, so every early return below has already taken it off the
        // bus.
        eventHandlerContext.registration.consume(type)
        // An empty list counts as success with the value 1.
        if (eventArgs.trans.isEmpty()) {
            eventArgs.callEvent?.let {
                EventBus.post(
                    it,
                    1,
                    ResultCode.Success.ordinal,
                    1
                )
            }
            return
        }
        // A null region is treated as empty, and without a region the caller gets NotReady.
        val regionCode = SdkState.loginSdk.getRegion().orEmpty()
        if (regionCode.isEmpty()) {
            eventArgs.callEvent?.let {
                EventBus.post(it, 0, ResultCode.NotReady.ordinal)
            }
            return
        }
        val keepIds = mutableSetOf<String>()
        for (t in eventArgs.trans) {
            val productType = productStore.findTypeById(t.productId)
            if (productType != null) {
                // The product id is kept only when `applyState` returns true for a known type.
                if (t.applyState(productType)) {
                    keepIds.add(t.productId)
                }
            }
        }
        // Recovery callers skip the pre-verify filter even when ids were kept.
        if (keepIds.isEmpty() || eventArgs.callEvent == FlowEvent.ChargeRecovery.ordinal) {
            transactionSender.handleTransactions(eventArgs.trans, eventArgs.callEvent)
            return
        }
        // Receives the list built on the executor and treats an empty list the same way as the
        // empty case above.
        val listener =
            eventHandlerContext.registration.register<List<PlatformTransaction>> { _, transactions, _ ->
                if (transactions.isEmpty()) {
                    eventArgs.callEvent?.let {
                        EventBus.post(
                            it,
                            1,
                            ResultCode.Success.ordinal,
                            1
                        )
                    }
                    return@register
                }
                transactionSender.handleTransactions(transactions, eventArgs.callEvent)
            }
        // Transactions of known product types are pre-verified off the caller's thread
        executor.execute {
            val sendTransactions = mutableListOf<PlatformTransaction>()
            for (t in eventArgs.trans) {
                if (!keepIds.contains(t.productId)) {
                    sendTransactions.add(t)
                    continue
                }
                // A null uid is passed as an empty string.
                if (!t.filterPreVerify(SdkState.loginSdk.getUid().orEmpty())) {
                    LOGGER.log { "onChargeTransactions,no filter-${t}" }
                    sendTransactions.add(t)
                } else {
                    ErrorReporter.report(ErrorInfo("onChargeTransactions_filter", t.orderId))
                    t.finish(false)
                }
            }
            // The filtered list is posted back to the listener registered above instead of being
            // handled directly on the executor thread.
            EventBus.post(
                listener,
                sendTransactions
            )
        }
    }

    private fun onChargeFinished(
        type: Int,
        eventArgs: String,
        eventHandlerContext: EventHandlerContext
    ) {
        LOGGER.log { "onChargeFinished,order_sn=${eventArgs}" }

        // The event is consumed before the order identified by `eventArgs` is completed.
        eventHandlerContext.registration.consume(type)
        finishHandler.finishOrder(eventArgs)
    }

    private fun onManageSubscriptions(
        type: Int,
        eventArgs: String?,
        eventHandlerContext: EventHandlerContext
    ) {
        // The optional string is passed through unchanged to the billing subscription screen.
        billing.openSubscriptionManagement(eventArgs)
    }
}
