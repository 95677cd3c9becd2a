/*
 * Drives ad commands end to end. It covers rewarded and interstitial shows, native and app-open
 * callbacks, banners laid over the activity, the guard ad served when MAX loads fail, and the web
 * guard overlay. Commands go through Jobs.call, both in callback form and in the Unity bridge form
 * that init Bridge enables. AppLovinSdk's switches force failed loads or skipped rewards. Server
 * and AppsFlyer events are counted before each scenario and dropped afterwards, so assertions see
 * only what that scenario sent.
 */
package com.ralnotra.sdk

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.adapters.AdCo1onyWebViewHelper
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.appsflyer.AppsFlyerLib
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralnotra.sdk.Jobs.answer
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.unity3d.player.UnityPlayer
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    /**
     * The start of answers in the Unity bridge form, up to and including the callback object name.
     */
    private val bridge = "unity Bridge ralnoTraSDKCallback "

    @Test
    fun rewardedAdPreloadsShowsAndReports() {
        Jobs.call("login")
        Jobs.call("init Bridge 1.0 x")
        val server = Jobs.host.server.events().size
        // These counts let the checks below drop events left by earlier tests.
        val af = AppsFlyerLib.Stand.events().size
        Jobs.call("rewardAdPreLoad p1").answer("callback rewardAdPreLoad 1 success reward-1")
        // The Unity form answers with a numbered event, 21 for the preload, carrying ret 1.
        assertTrue(Jobs.call("preloadRewardAd x").answer(bridge).contains("\"event\":21,\"data\":{\"ret\":1"))
        Jobs.call("rewardAdShow p1 t1").answer("callback rewardAdShow 1 success")
        assertTrue(Jobs.call("showRewardAd a b c").answer(bridge).contains("\"event\":2,\"data\":{\"ret\":1"))
        // With the reward skipped, the ad still shows, but the answer has code 0 and the text ad
        // reward failed.
        AppLovinSdk.skipReward = true
        try {
            Jobs.call("rewardAdShow p1 t1").answer("callback rewardAdShow 0 ad reward failed")
        } finally {
            AppLovinSdk.skipReward = false
        }
        val events = Jobs.host.server.events().drop(server).filter { it.startsWith("/flowsdk/ad ") }
        // recpm is revenue per thousand impressions: the AppsFlyer revenue of 0.0125 times 1000
        // gives 12.5.
        assertTrue(events.any { it.contains("\"event\":\"revenue\",\"data\":{\"pname\":\"t1\",\"runion\":\"AppLovin\",\"rcode\":\"reward-1\",\"recpm\":\"12.5\"") })
        assertTrue(events.any { it.contains("\"event\":\"play\",\"data\":{\"pname\":\"t1\"") })
        assertTrue(AppsFlyerLib.Stand.events().drop(af).any { "$it".contains("af_revenue=0.0125, placement=reward-1, af_adrev_ad_type=rewarded_video") })
    }

    @Test
    fun interstitialAnswersAfterClose() {
        Jobs.call("init Bridge 1.0 x")
        Jobs.call("fullVideoAdPreload p2")
        Jobs.call("fullVideoAdShow p2 t2").answer("callback fullVideoAdShow 1 success")
        // The interstitial show answers as event 3 in the Unity form.
        assertTrue(Jobs.call("showFullVideoAd a b c").answer(bridge).contains("\"event\":3,\"data\":{\"ret\":1"))
    }

    @Test
    fun nativeAdShowAnswersUnityByType() {
        // Each message is object, method and text; the text is result 1, then the native type from
        // the command, then its last argument.
        assertEquals(listOf("Flow998_SDK OnAdCallback 1,1,d1"), unityMessages("nativeAdShow 1 u p d1"))
        assertEquals(listOf("Flow998_SDK OnAdCallback 1,2,d2"), unityMessages("nativeAdShow 2 u p d2"))
    }

    @Test
    fun appOpenAdStartAnswersOnce() {
        Jobs.call("appOpenAdLoad")
        // Start answers once, with an empty trailing field; stop answers nothing.
        assertEquals(listOf("callback appOpenAdStart 1 success "), Jobs.call("appOpenAdStart st"))
        assertEquals(emptyList<String>(), Jobs.call("appOpenAdStop"))
    }

    @Test
    fun bannerIsLaidOverTheActivity() {
        // The color -16776961 is 0xFF0000FF as a signed int, and position 1 places the banner at
        // the top.
        Jobs.call("bannerAdInit [{\"pname\":\"jb\",\"color\":-16776961,\"position\":1}]")
        Jobs.call("bannerAdShow [\"jb\"]")
        // The fit height is the last word of the return answer, and the banner view must be
        // exactly that tall.
        val height = Jobs.call("bannerAdFitHeightPx").answer("return").substringAfterLast(' ').toInt()
        val view = banners().single()
        val params = view.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(Gravity.TOP, height, 0xFF0000FF.toInt()), listOf(params.gravity, params.height, (view.background as ColorDrawable).color))
        // An empty list hides every banner and removes its view from the decor view.
        Jobs.call("bannerAdShow []")
        assertEquals(0, banners().size)
        // New options replace the hidden banner, whose view has no parent now.
        Jobs.call("bannerAdInit [{\"pname\":\"jb\",\"position\":0}]")
        Jobs.call("bannerAdShow [\"jb\"]")
        assertEquals(Gravity.BOTTOM, (banners().single().layoutParams as FrameLayout.LayoutParams).gravity)
        Jobs.call("bannerAdShow []")
        // A null or truncated options list is dropped without any answer.
        assertEquals(emptyList<String>(), Jobs.call("bannerAdInit null") + Jobs.call("bannerAdInit [{\"pname\""))
        Jobs.call("init Bridge 1.0 x")
        Jobs.call("showBannerAd [{\"pname\":\"ub\"}]")
        // In the Unity form, a banner without a position goes to the bottom.
        assertEquals(Gravity.BOTTOM, (banners().single().layoutParams as FrameLayout.LayoutParams).gravity)
        Jobs.call("bannerAdShow []")
    }

    @Test
    fun guardAdServesWhenMaxFailsUnlessSkipped() {
        val server = Jobs.host.server.events().size
        // Every MAX load fails from here until the finally block, so a show can only be served by
        // the guard ad.
        AppLovinSdk.failLoads = true
        try {
            Jobs.call("rewardAdShow p1 g1").answer("callback rewardAdShow 1 success")
            Jobs.call("rewardAdShow p1 g2").answer("callback rewardAdShow 1 success")
            // The guard ad reports its own network, admob, under the placement name given to the
            // show.
            assertTrue(Jobs.host.server.events().drop(server).any { it.contains("\"pname\":\"g2\",\"runion\":\"admob\"") })
            guardSkip("1")
            // Once ad_guard_skip is 1, nothing serves the failed loads, so the preload and both
            // kinds of show answer 0.
            Jobs.call("rewardAdPreLoad p1").answer("callback rewardAdPreLoad 0 fail")
            Jobs.call("rewardAdShow p1 g3").answer("callback rewardAdShow 0 fail")
            Jobs.call("fullVideoAdShow p2 g4").answer("callback fullVideoAdShow 0 fail")
        } finally {
            AppLovinSdk.failLoads = false
            guardSkip(null)
        }
    }

    @Test
    fun webGuardPageCountsDownAndReports() {
        val gaid = ActivityHolder.getGaid(ErrorReporter) ?: ""
        // Every {gaid} is replaced with the advertising id, or with nothing when there is none.
        assertEquals("u?a=$gaid&b=$gaid", AdCo1onyWebViewHelper.getURL("u?a={gaid}&b={gaid}"))
        val activity = Jobs.host.activity.get()
        val root = activity.window.decorView.rootView as ViewGroup
        val events = mutableListOf<AdCo1onyWebViewHelper.Event>()
        // 3000 ms is the countdown before the close button appears; the callback collects the
        // named events in order.
        AdCo1onyWebViewHelper.loadWebView("http://guard.test/", activity, 3000) { events += it }
        // The overlay is the decor view's last child and holds the WebView, then the close button,
        // then a box with the countdown text.
        val overlay = root.getChildAt(root.childCount - 1) as ViewGroup
        val web = overlay.getChildAt(0) as WebView
        val close = overlay.getChildAt(1)
        assertEquals("http://guard.test/", shadowOf(web).lastLoadedUrl)
        // Full progress reports LoadFinish, and a touch-up on the page reports Click.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // The countdown shows whole seconds: 3000 ms reads as 3.
        assertEquals("3", ((overlay.getChildAt(2) as ViewGroup).getChildAt(0) as TextView).text.toString())
        assertFalse(close.isShown)
        // Advancing the main looper 4 seconds, past the 3-second countdown, reveals the close
        // button.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertTrue(close.isShown)
        close.performClick()
        // Closing detaches the overlay, destroys the WebView and then reports Close.
        assertNull(overlay.parent)
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals(listOf("LoadFinish", "Click", "Close"), events.map { it.name })
    }

    /** The MAX banners on the activity the SDK holds (the host's first activity). */
    private fun banners(): List<MaxAdView> {
        // Only direct children of the decor view are searched, which is where banners are added.
        val root = ActivityHolder.currentActivity()!!.window.decorView.rootView as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<MaxAdView>()
    }

    private fun unityMessages(line: String): List<String> {
        val got = mutableListOf<String>()
        val host = Jobs.host.let { UnityPlayer.listener }
        // Records each message and forwards it to the host's listener, so the host still gets its
        // answers; the list is locked on every access because messages may arrive on another
        // thread.
        UnityPlayer.listener = UnityPlayer.Listener { o, m, msg -> synchronized(got) { got += "$o $m $msg" }; host.onMessage(o, m, msg) }
        try {
            Jobs.call(line)
            // Waits up to 3 seconds (30 waits of 100 ms) for the first message.
            for (i in 0 until 30) if (got.isEmpty()) Jobs.host.idle(100)
        } finally {
            // The host's listener is put back even when the command fails.
            UnityPlayer.listener = host
        }
        return synchronized(got) { got.toList() }
    }

    /** Publishes remote config ad_guard_skip and lets the SDK apply it as after a fetch. */
    private fun guardSkip(value: String?) {
        FirebaseRemoteConfig.setLocalValue("ad_guard_skip", value)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        // Posting the RemoteConfig event with 1 makes the SDK read the activated values, as it
        // does after its own fetch.
        EventBus.post(FlowEvent.RemoteConfig.ordinal, 1)
        // Waits up to 1 second for adGuardSkip to match; a null value means the flag should end up
        // false.
        for (i in 0 until 20) if (SdkState.adGuardSkip.value != (value == "1")) Jobs.host.idle(50)
    }
}
