/*
 * Drives charge commands end to end: billing setup, product queries, cancelled and paid purchases,
 * and server verification. It also covers delivery to the registered callback, consumption on
 * chargeFinish, recovery of unfinished orders and the subscriptions page.
 * BillingClient.Stand.completeNextPurchase makes the next purchase paid; without it, a purchase
 * ends cancelled. Deliveries arrive asynchronously, so the helpers poll for toasts or for extra
 * answer lines. Each test that delivers an order finishes it, so later tests do not find it
 * unfinished.
 */
package com.ralnotra.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.ralnotra.sdk.Jobs.answer
import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.storage.DatabaseManager
import com.ralnotra.sdk.overseassdk.bridge.unity.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The charge jobs through the plug-in, against the billing stand-in (unpaid unless a test pays) and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChargeJobsTest {
    /**
     * Groups 1 to 4 are the callback name, the orderSn, the consume_ext (which may be empty) and
     * the productId of a delivery answer.
     */
    private val delivered = Regex("callback (\\S+) 1 success \\{\"orderSn\":\"([^\"]+)\",\"consume_ext\":\"([^\"]*)\",\"productId\":\"([^\"]+)\"")

    private fun toastAfter(line: String): String? {
        ShadowToast.reset()
        Jobs.call(line)
        // Polls for up to 5 seconds (50 waits of 100 ms) and returns the first toast; resetting
        // first keeps an earlier test's toast from being taken.
        for (i in 0 until 50) ShadowToast.getTextOfLatestToast()?.let { return it } ?: Jobs.host.idle(100)
        return null
    }

    /**
     * This ErrorMapper is the business one, which maps result codes to the messages shown in
     * toasts.
     */
    private fun message(code: ResultCode) = ErrorMapper.map(code)

    /** Logs in, sets the charge callback, then buys [productId] paid; returns the delivery's (callback, orderSn, ext, productId). */
    private fun paidCharge(productId: String, ext: String): List<String> {
        Jobs.call("login")
        Jobs.call("chargeSetCallback")
        BillingClient.Stand.completeNextPurchase(productId)
        var out = Jobs.call("charge $productId $ext")
        // a call that idles a while inside collects what arrives meanwhile
        for (i in 0 until 10) if (delivered.containsMatchIn(out.joinToString("\n"))) break else out = out + Jobs.call("localGetString wait")
        // drop(1) removes the whole match, leaving [callback, orderSn, ext, productId].
        return delivered.find(out.joinToString("\n"))!!.groupValues.drop(1)
    }

    private fun notifyStatus(orderSn: String) =
        DatabaseManager("charge", emptyList()).queryRow("select status from notify_record where order_sn = ?", orderSn)?.get("status")?.toString()

    @Test
    fun chargeSetCallbackStartsBilling() {
        Jobs.call("login")
        Jobs.call("chargeSetCallback")
        assertEquals(1, SdkState.chargeCanCount)
        assertTrue(SdkState.chargeCallback.value != null)
    }

    @Test
    fun chargeProductsAnswersKnownIdsOnly() {
        Jobs.call("login")
        // Unknown ids are left out; known ones keep their request order, each with price text,
        // number and currency.
        val answer = Jobs.call("chargeProducts [\"vip_monthly\",\"nope\",\"gems_100\"]").answer("callback chargeProducts 1")
        assertTrue(answer, answer.endsWith("[{\"productId\":\"vip_monthly\",\"money\":\"\$9.99\",\"num\":\"9.99\",\"currency\":\"USD\"}," +
            "{\"productId\":\"gems_100\",\"money\":\"\$0.99\",\"num\":\"0.99\",\"currency\":\"USD\"}]"))
        // Input that is not a JSON list gives no callback line at all.
        assertTrue(Jobs.call("chargeProducts not-a-list").none { it.startsWith("callback") })
    }

    @Test
    fun unpaidChargeIsCancelled() {
        Jobs.call("login")
        Jobs.call("chargeSetCallback")
        assertEquals(message(ResultCode.ChargeTransactionCancel), toastAfter("charge gems_100 o1"))
    }

    @Test
    fun paidChargeIsVerifiedAndDelivered() {
        val (callback, orderSn, ext, productId) = paidCharge("gems_100", "o2")
        try {
            assertEquals("chargeSetCallback", callback)
            assertTrue(orderSn, orderSn.matches(Regex("us\\d+")))
            assertEquals("o2" to "gems_100", ext to productId)
        } finally {
            // Finishing in finally keeps this order from being recovered in later tests.
            Jobs.call("chargeFinish $orderSn")
        }
    }

    @Test
    fun chargeFinishConsumesAndNotifies() {
        val orderSn = paidCharge("gems_100", "o3")[1]
        Jobs.call("chargeFinish $orderSn")
        Jobs.host.idle(500)
        assertTrue(Jobs.host.server.isDelivered(orderSn))
        // The order's local notify record must read 1.
        assertEquals("1", notifyStatus(orderSn))
        // consumed: the store sells it again (cancelled, not "already owned")
        assertEquals(message(ResultCode.ChargeTransactionCancel), toastAfter("charge gems_100 o4"))
        // An empty order number finishes nothing and leaves no record.
        UnityBridge.getInstance().finishCharge("")
        Jobs.host.idle(300)
        assertEquals(null, notifyStatus(""))
    }

    @Test
    fun chargeRecoveryRedeliversUnfinished() {
        val orderSn = paidCharge("gems_100", "o5")[1]
        try {
            val again = Jobs.call("chargeRecovery").joinToString("\n")
            assertEquals(orderSn, delivered.find(again)!!.groupValues[2])
        } finally {
            Jobs.call("chargeFinish $orderSn")
        }
        Jobs.host.idle(500)
        val shown = toastAfter("chargeRecovery")
        // With nothing left unfinished, recovery shows the no-item-restored toast.
        assertEquals(message(ResultCode.ChargeNotItemRestored), shown)
        assertFalse(Jobs.call("chargeRecovery").any { it.contains(orderSn) })
    }

    @Test
    fun chargeWithoutLoginIsNotDelivered() {
        Jobs.call("login")
        Jobs.call("logout")
        BillingClient.Stand.completeNextPurchase("gems_500")
        // Without a session, the paid purchase is not delivered, and the toast shows the NotReady
        // message.
        assertEquals(message(ResultCode.NotReady), toastAfter("charge gems_500 o6"))
        // logged in again, the unfinished purchase is verified and delivered to login's charge callback
        Jobs.call("login")
        val out = Jobs.call("chargeRecovery").joinToString("\n")
        val delivery = delivered.findAll(out).map { it.groupValues }.first { it[4] == "gems_500" }
        // The delivery goes to the callback named login#2, since chargeSetCallback was not called
        // in this test.
        assertEquals("login#2", delivery[1])
        Jobs.call("chargeFinish ${delivery[2]}")
    }

    @Test
    fun bonusOrderReachesChargeCallback() {
        val uid = Regex("\"uid\":\"([^\"]+)\"").find(Jobs.call("login").answer("callback login 1"))!!.groupValues[1]
        Jobs.call("chargeSetCallback")
        // grantBonus creates an order on the server for the uid, and recovery then delivers it.
        val orderSn = Jobs.host.server.grantBonus(uid, "gems_500")
        val out = Jobs.call("chargeRecovery").joinToString("\n")
        val delivery = delivered.findAll(out).map { it.groupValues }.first { it[2] == orderSn }
        // A bonus order comes with an empty consume_ext.
        assertEquals(listOf("chargeSetCallback", "", "gems_500"), listOf(delivery[1], delivery[3], delivery[4]))
        Jobs.call("chargeFinish $orderSn")
        Jobs.host.idle(500)
        assertTrue(Jobs.host.server.isDelivered(orderSn))
    }

    @Test
    fun manageSubscriptionsOpensTheStorePage() {
        Jobs.call("login")
        // This test's own activity, so that Robolectric records what it starts.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val game = ActivityHolder.currentActivity()!!
        // Binding a fresh activity lets Robolectric record the intent it starts; the game activity
        // is bound back in finally.
        ActivityHolder.bind(ErrorReporter, screen)
        try {
            Flow998_SDK.manageSubscriptions("vip_monthly")
            Jobs.host.idle(300)
        } finally {
            ActivityHolder.bind(ErrorReporter, game)
        }
        val intent = shadowOf(screen).nextStartedActivity
        // The intent targets the Play Store package and names this app's package and the product
        // id.
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.ralnotra.sdk&sku=vip_monthly", intent.dataString)
    }
}
