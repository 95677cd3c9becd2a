/*
 * Loads and shows AdMob rewarded ads for an AbstractAd, following the same path as the
 * interstitial flow but with RewardedAd types. loadAd requires a configured unit id while AdMob is
 * enabled and otherwise loads the test unit. RewardLoadCallback attaches a paid-event listener and
 * dispatches VideoPlatformLoad with a PlatformAd that holds the ad and its network. showAd expects
 * vad.payload to hold that PlatformAd; it installs RewardShowCallback for display events and
 * passes RewardListener, which dispatches VideoPlatformReward when the user earns the reward. Load
 * failures are logged with Napier before they are dispatched.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import io.github.aakira.napier.Napier

class PlatformAdmobReward: AdPlatform {

    /**
     * The value is read once, at construction; it is checked for emptiness only on the enabled
     * path of loadAd.
     */
    private val unionId = SdkState.appConfig.adAdmobRewardUnionId

    override val adName: String get() = unionId

    override val platformName: String get() = "admob"

    override val isLoaded: Boolean get() = true

    override val isRewarded: Boolean get() = false

    override fun showAd(vad: AbstractAd) {
        // The payload must be this class's nested PlatformAd, which holds a RewardedAd; anything
        // else throws ClassCastException.
        val platformAd = vad.payload as PlatformAd
        val ad = platformAd.ad
        // The callback is installed before show() so that every display event of this ad reaches
        // this vad.
        ad.fullScreenContentCallback = RewardShowCallback(vad, platformAd, ad)
        // The second argument is the reward listener, so earning the reward is reported as its own
        // VideoPlatformReward event, apart from the close event.
        ad.show(ActivityHolder.getActivity()!!, RewardListener(vad))
    }

    override fun loadAd(vad: AbstractAd) {
        val adUnitId = if (MetaDataFlags.isAdmobEnabled) {
            // An empty unit id dispatches VideoPlatformLoadError and returns before any request is
            // built.
            if (unionId.isEmpty()) {
                vad.dispatchEvent(VideoAdEvent.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
            unionId
        } else {
            // With AdMob disabled, the ad still loads, but from the test unit below; the warning
            // records this in the log.
            Napier.w(tag = PlatformAdmobReward::class.simpleName, message = RewardDisabledLogger)
            // Google's test rewarded ad unit
            "ca-app-pub-3940256099942544/5224354917"
        }
        val adRequest: AdRequest = AdRequest.Builder().build()
        // The outcome arrives later in RewardLoadCallback; showAd must not be called before its
        // VideoPlatformLoad.
        RewardedAd.load(ActivityHolder.getActivity()!!, adUnitId, adRequest, RewardLoadCallback(vad))
    }

    /**
     * It acts as the Napier message supplier for the disabled case; it always returns the same
     * text.
     */
    object RewardDisabledLogger: () -> String {
        override fun invoke(): String {
            return "admob enable = false"
        }
    }

    /**
     * It keeps the network name resolved at load next to the ad, for use in the click and show
     * reports.
     */
    class PlatformAd(
        val ad: RewardedAd,
        val network: String
    )

    class RewardLoadCallback(private val vad: AbstractAd): RewardedAdLoadCallback() {

        companion object {

           /**
            * Revenue is valueMicros divided by one million, so 750_000 micros gives 0.75; the
            * precision type is passed as its string form.
            */
           private fun reportPaidEvent(
                vad: AbstractAd,
                network: String,
                ad: RewardedAd,
                adValue: AdValue
            ) = vad.reportShow(AdEvent(
                network = network,
                placement = ad.adUnitId,
                revenue = adValue.valueMicros / 1_000_000.0,
                precision = adValue.precisionType.toString(),
                currency = adValue.currencyCode
            ))
        }

        override fun onAdLoaded(ad: RewardedAd) {
            // The network name comes from the mediation adapter class that served the ad.
            val network = AdmobManager.resolveAdapterName(ad.responseInfo.mediationAdapterClassName)
            // The listener is set before dispatching the load, so no paid event of this ad goes
            // unreported.
            ad.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
                reportPaidEvent(vad, network, ad, adValue)
            }
            vad.dispatchEvent(VideoAdEvent.VideoPlatformLoad, PlatformAd(ad, network))
        }

        override fun onAdFailedToLoad(platformError: LoadAdError) {
            // The whole LoadAdError is logged through LoadFailLogger before the same failure is
            // dispatched with its code and message.
            Napier.w(tag = PlatformAdmobReward::class.simpleName, message = LoadFailLogger(platformError))
            // Handle the error
            vad.dispatchEvent(VideoAdEvent.VideoPlatformLoadError, Exception("code:${platformError.code}, msg:${platformError.message}"))
        }

        /**
         * It holds the error so that the message string is built only when invoke is called.
         */
        class LoadFailLogger(private val e: LoadAdError): () -> String {
            override fun invoke(): String {
                return "admob load fail - $e"
            }
        }
    }

    class RewardShowCallback(
        private val vad: AbstractAd,
        private val platformAd: PlatformAd,
        private val ad: RewardedAd
    ): FullScreenContentCallback() {

        /**
         * The click goes through reportClick with the network and unit id, separate from the
         * dispatched events.
         */
        override fun onAdClicked() {
            // Called when a click is recorded for an ad.
            val network = platformAd.network
            val adUnitId = ad.adUnitId
            vad.reportClick(AdEvent(network, adUnitId))
        }

        /**
         * The close event carries no payload.
         */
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
            // The show event carries the network and unit id, as an AdEvent without revenue.
            vad.dispatchEvent(VideoAdEvent.VideoPlatformShow, AdEvent(network, adUnitId))
        }

    }

    /**
     * It dispatches VideoPlatformReward with no payload, so the RewardItem's type and amount are
     * not passed on.
     */
    class RewardListener(private val vad: AbstractAd): OnUserEarnedRewardListener {
        override fun onUserEarnedReward(rewardItem: RewardItem) {
            vad.dispatchEvent(VideoAdEvent.VideoPlatformReward, null)
        }
    }
}
