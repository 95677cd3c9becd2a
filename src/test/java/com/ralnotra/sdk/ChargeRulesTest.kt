/*
 * Checks the charge rules on the SDK's own classes: how a product type sets a transaction's state,
 * how order and region text is parsed, and which verified purchases reach the game. Tran replaces
 * the platform purchase, so a test can count how often a purchase is consumed or acknowledged.
 * delivered swaps the global charge callback to record the order numbers handed to the game. The
 * rule tests touch Jobs.host first so the SDK is initialised. The delivery tests log in through
 * Jobs.call before they build a ChargeManager.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.charge.ChargeManager
import com.ralnotra.sdk.business.charge.ChargeTransactionHandler.VerifyResult
import com.ralnotra.sdk.business.charge.PlatformTransaction
import com.ralnotra.sdk.business.charge.ProductTypeRegistry
import com.ralnotra.sdk.business.charge.PurchaseData
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the charge jobs rest on, on the project's own classes. */
@RunWith(RobolectricTestRunner::class)
class ChargeRulesTest {
    /** A purchase as the verification path sees it; counts consume/acknowledge calls. */
    private class Tran(override val productId: String, override val orderSn: String?, private val token: String = "t") :
        PlatformTransaction(false) {
        /**
         * Counts consumeOrAcknowledge calls; each delivery test expects exactly one for every
         * purchase it finishes, delivered or not.
         */
        var finished = 0
        /**
         * The verification request is built from these fields; the token defaults to "t", and the
         * rejection test passes its own token.
         */
        override fun buildRequestParams(products: ProductTypeRegistry): Map<String, Any?> =
            mapOf("purchase_token" to token, "product_id" to productId, "data" to Clock.encode("u,GPA.1,d"))
        override fun consumeOrAcknowledge() { finished++ }
        /**
         * With no order number, orderId falls back to the token.
         */
        override val orderId get() = orderSn ?: token
        override val purchaseTime: String? = null
        override val regionCode: String? = null
    }

    /** Runs [block] with a charge callback that collects the delivered order numbers. */
    private fun delivered(block: () -> Unit): List<String> {
        // Guarded by synchronized because the charge callback may run on another thread than the
        // test.
        val got = mutableListOf<String>()
        // The previous callback is kept and put back in finally, so other tests see it unchanged
        // even when block throws.
        val saved = SdkState.chargeCallback.value
        // data!! makes a callback without purchase data throw instead of recording an empty order.
        SdkState.chargeCallback.value = { _, _, data -> synchronized(got) { got += data!!.orderSn } }
        try {
            block()
            // Lets the host run its queued work (idle with 1500) before the callback is swapped
            // back, so deliveries that arrive asynchronously are still counted.
            Jobs.host.idle(1500)
        } finally {
            SdkState.chargeCallback.value = saved
        }
        return got
    }

    /**
     * Builds a verify result for uid u1 with the given order and product type; version defaults to
     * empty, which the consumable cases use.
     */
    private fun result(orderSn: String, type: Int, version: String = "") =
        VerifyResult("u1", false, 2, null, orderSn, type, null, false, version)

    @Test
    fun productTypeDecidesTransactionState() {
        // Touching Jobs.host initialises the SDK before the registry is used.
        Jobs.host
        val store = ProductTypeRegistry()
        store.mergeTypes(mapOf("gems_100" to 1, "remove_ads" to 2, "vip_monthly" to 3))
        assertEquals(2, store.findTypeById("remove_ads"))
        // Type 0 is expected to list the ids of every type.
        assertTrue(store.listIdsByType(0).containsAll(listOf("gems_100", "remove_ads", "vip_monthly")))
        val t = Tran("gems_100", null)
        // only non-consumables (2) are kept for the pre-verify filter
        assertEquals(listOf(false, true, false), (1..3).map { t.applyState(it) })
        // The assertion below shows that applyState(1) marks a consumable pending.
        t.applyState(1)
        assertTrue(t.isPending)
        // Type 3 with version "17" is expected to finish the transaction and leave its version as
        // "17^2".
        t.setUidAndVersion("u1", 3, false, "17")
        assertEquals(true to "17^2", t.isFinished to t.version)
    }

    @Test
    fun orderAndRegionParsing() {
        Jobs.host
        // Fields are split on '^' in order: tag, hashKey, appId, tail.
        val d = PurchaseData("us123^0.99^USD^de")
        assertEquals(listOf("us123", "0.99", "USD", "de"), listOf(d.tag, d.hashKey, d.appId, d.tail))
        // Text that starts with a comma gives no tag, and so does null.
        assertEquals(null, PurchaseData(",1us123^0.99").tag)
        assertEquals(null, PurchaseData(null).tag)
        // The order tag "us123" selects the us host for the given path.
        assertEquals("http://us-api.flow998.test/sdk/api/modNotify", SdkState.buildOrderUrl("us123", "/sdk/api/modNotify"))
        // Two leading characters are skipped before decoding; the comma list after '^' is
        // returned, and text with no '^' gives an empty list.
        assertEquals(listOf("us9", "1", "77"), ApiRequests.parseEncodedList("xx" + Clock.encode("h_^us9,1,77")))
        assertEquals(emptyList<String>(), ApiRequests.parseEncodedList("xx" + Clock.encode("no-sections")))
    }

    @Test
    fun purchaseTheServerRejectsIsConsumedNotDelivered() {
        Jobs.call("login")
        val manager = ChargeManager()
        val forged = Tran("nope", null, "forged-token")
        // The server refuses this token, so nothing reaches the callback, yet the purchase is
        // still finished once.
        assertEquals(emptyList<String>(), delivered { manager.transactionSender.handleTransactions(listOf(forged), null) })
        assertEquals(1, forged.finished)
    }

    @Test
    fun duplicateDeliveryGuardsAndNotifyRecord() {
        Jobs.call("login")
        val manager = ChargeManager()
        val deliver = manager.finishHandler
        // a consumable already in notify_record is finished without a callback
        manager.storage.execSql("insert or ignore into notify_record(order_sn, status) values(?, 1)", "zzdone")
        // applyState(1) makes both consumables before they are dispatched.
        val done = Tran("gems_100", "zzdone").also { it.applyState(1) }
        val fresh = Tran("gems_100", "zzfresh").also { it.applyState(1) }
        // Only the fresh order reaches the callback; the one already in notify_record is finished
        // without one.
        assertEquals(listOf("zzfresh"), delivered { deliver.dispatchTran(done, result("zzdone", 1)); deliver.dispatchTran(fresh, result("zzfresh", 1)) })
        assertEquals(1, done.finished)
        // a non-consumable not newer than the stored version is finished without a callback
        Storage.getInstance()!!.put(StorageKeys.SignatureHelper.buildKey("u1", "remove_ads"), "5^2")
        val old = Tran("remove_ads", "zzold").also { it.setUidAndVersion("u1", 2, false, "4") }
        // per uid^product only the first is delivered; the next waits for its finish
        val first = Tran("vip_monthly", "zzsub1").also { it.setUidAndVersion("u1", 3, false, "6") }
        val second = Tran("vip_monthly", "zzsub2").also { it.setUidAndVersion("u1", 3, false, "7") }
        // old is dropped against the stored version, and zzsub2 is held behind zzsub1 because both
        // share u1 and vip_monthly.
        assertEquals(listOf("zzsub1"), delivered {
            deliver.dispatchTran(old, result("zzold", 2, "4^2"))
            deliver.dispatchTran(first, result("zzsub1", 3, "6^2"))
            deliver.dispatchTran(second, result("zzsub2", 3, "7^2"))
        })
        assertEquals(1, old.finished)
        // Finishing the first order releases the held second one to the callback.
        assertEquals(listOf("zzsub2"), delivered { deliver.finishOrder("zzsub1") })
        // the promoted order is finished once and not delivered again
        assertEquals(emptyList<String>(), delivered { deliver.finishOrder("zzsub2") })
        // second is finished exactly once, although it was delivered and then finished by
        // finishOrder.
        assertEquals(1, second.finished)
        // the server rejects this unknown order: its notify record stays unsent (status 0)
        val row = manager.storage.queryRow("select status from notify_record where order_sn = ?", "zzsub1")
        // Status 1 is what the insert above used for an already-sent record.
        assertEquals("0", row?.get("status")?.toString())
    }
}
