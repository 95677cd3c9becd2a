/*
 * Loads and shows AdMob interstitial ads for an AbstractAd and reports each stage back to it as
 * VideoAdEvent events. loadAd uses the configured unit id, or the test unit when
 * MetaDataFlags.isAdmobEnabled is false. On success, InterLoadCallback wraps the InterstitialAd
 * and its network name in a PlatformAd and sends it with VideoPlatformLoad. showAd expects
 * vad.payload to hold such a PlatformAd, so a successful load must come first. Revenue goes out
 * through vad.reportShow from the paid-event listener, and clicks go out through vad.reportClick.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.MetaDataFlags
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.github.aakira.napier.Napier

class PlatformAdmobInter: AdPlatform {

    /**
     * The value is read once, when the object is built; an empty value makes loadAd fail only
     * while AdMob is enabled.
     */
    private val unionId = SdkState.appConfig.adAdmobInterUnionId

    override val adName: String get() = unionId

    override val platformName: String get() = "admob"

    override val isLoaded: Boolean get() = true

    override val isRewarded: Boolean get() = false

    override fun showAd(vad: AbstractAd) {
        // The cast needs this class's own nested PlatformAd type, since the rewarded class has a
        // separate one; any other payload throws ClassCastException.
        val platformAd = vad.payload as PlatformAd
        val ad = platformAd.ad
        // The callback is set before show() so that the dismiss, failure, show and click events of
        // this display reach this vad.
        ad.fullScreenContentCallback = InterShowCallback(vad, platformAd, ad)
        // A current activity from ActivityHolder is required; the !! throws NullPointerException
        // when there is none.
        ad.show(ActivityHolder.getActivity()!!)
    }

    override fun loadAd(vad: AbstractAd) {
        // With AdMob enabled, the configured unit is required; an empty one dispatches
        // VideoPlatformLoadError and returns without making any request.
        val adUnitId = if (MetaDataFlags.isAdmobEnabled) {
            if (unionId.isEmpty()) {
                vad.dispatchEvent(VideoAdEvent.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
            unionId
        } else {
            // When AdMob is disabled, the load still happens, after a warning, but against the
            // test unit below.
            Napier.w(tag = "PlatformAdmobInter", message = InterDisabledLogger)
            // Google's test interstitial ad unit
            "ca-app-pub-3940256099942544/1033173712"
        }
        val adRequest: AdRequest = AdRequest.Builder().build()
        // The result arrives later in InterLoadCallback, which keeps vad so it can report to it.
        InterstitialAd.load(ActivityHolder.getActivity()!!, adUnitId, adRequest, InterLoadCallback(vad))
    }

    /**
     * It implements () -> String so it can be passed to Napier as the message supplier; the text
     * is fixed.
     */
    object InterDisabledLogger: () -> String {
        override fun invoke(): String {
            return "admob enable = false"
        }
    }

    /**
     * It pairs the loaded ad with the network name resolved at load time, so the show callbacks
     * can report that name without resolving it again.
     */
    class PlatformAd(
        val ad: InterstitialAd,
        val network: String,
    )

    class InterLoadCallback(private val vad: AbstractAd): InterstitialAdLoadCallback() {

        companion object {

            /**
             * It converts micros to currency units, so a valueMicros of 2_500_000 gives a revenue
             * of 2.5; the ad's unit id becomes the placement.
             */
            private fun reportPaidEvent(
                vad: AbstractAd,
                network: String,
                ad: InterstitialAd,
                adValue: AdValue
            ) = vad.reportShow(AdEvent(
                network = network,
                placement = ad.adUnitId,
                revenue = adValue.valueMicros / 1_000_000.0,
                precision = adValue.precisionType.toString(),
                currency = adValue.currencyCode
            ))
        }

        override fun onAdLoaded(ad: InterstitialAd) {
            // The class name of the mediation adapter that served this ad becomes the network name
            // used in every later report.
            val network = AdmobManager.resolveAdapterName(ad.responseInfo.mediationAdapterClassName)
            // The listener is attached before the load is dispatched, so each paid event of this
            // ad reaches vad.reportShow.
            ad.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
                reportPaidEvent(vad, network, ad, adValue)
            }
            vad.dispatchEvent(VideoAdEvent.VideoPlatformLoad, PlatformAd(ad, network))
        }

        override fun onAdFailedToLoad(platformError: LoadAdError) {
            // The error code and message are folded into the exception text.
            vad.dispatchEvent(VideoAdEvent.VideoPlatformLoadError, Exception("code:${platformError.code}, msg:${platformError.message}"))
        }
    }

    class InterShowCallback(
        private val vad: AbstractAd,
        private val platformAd: PlatformAd,
        private val ad: InterstitialAd
    ): FullScreenContentCallback() {

        /**
         * The click is reported with the network and unit id through reportClick, not through
         * dispatchEvent.
         */
        override fun onAdClicked() {
            // Called when a click is recorded for an ad.
            val network = platformAd.network
            val adUnitId = ad.adUnitId
            vad.reportClick(AdEvent(network, adUnitId))
        }

        override fun onAdDismissedFullScreenContent() {
            // Called when ad is dismissed.
            vad.dispatchEvent(VideoAdEvent.VideoPlatformClose, null)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when ad fails to show.
            vad.dispatchEvent(VideoAdEvent.VideoPlatformShowError, Exception("code: ${adError.code}, msg:${adError.message}"))
        }

        override fun onAdShowedFullScreenContent() {
            // Called when ad is shown.
            val network = platformAd.network
            val adUnitId = ad.adUnitId
            // The show event carries the network and unit id, while the close event carries null.
            vad.dispatchEvent(VideoAdEvent.VideoPlatformShow, AdEvent(network, adUnitId))
        }

    }
}
