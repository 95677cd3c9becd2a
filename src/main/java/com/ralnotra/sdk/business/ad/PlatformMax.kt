/*
 * Wraps AppLovin MAX mediation behind AdPlatform for interstitial and rewarded ads. initialize
 * names MAX as the mediation provider and starts the SDK; its callback posts AdInitialized on the
 * EventBus and tags Crashlytics with the country code. Each platform class creates its MAX ad
 * object on the first loadAd and attaches a listener that shares two atomic slots with it: one for
 * the AbstractAd waiting for a load result and one for the ad being shown. loadAd and showAd fill
 * the matching slot before calling MAX, so the listener's callbacks reach the right caller. The
 * factory functions return null when no unit id is configured.
 */
package com.ralnotra.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

object PlatformMax {

    const val MEDIATION_NAME = "max"

    class PlatformMaxInterstitial : AdPlatform {
        /**
         * Read once when the object is built, so a later change to appConfig does not reach an
         * existing instance.
         */
        private val unionId = SdkState.appConfig.adInterUnionId

        override val platformName: String
            get() = MEDIATION_NAME

        override val isRewarded: Boolean
            get() = false
        override val adName: String
            get() = unionId
        override val isLoaded: Boolean
            get() = initialized

        var interstitialAd: MaxInterstitialAd? = null

        /**
         * Holds the ad waiting for a load result; the listener takes it with getAndSet(null), so
         * each load request gets at most one answer.
         */
        val loadingVad = atomic<AbstractAd?>(null)

        /**
         * Holds the ad on screen; display, click and revenue callbacks read it, and hide or
         * display failure clear it.
         */
        val showingVad = atomic<AbstractAd?>(null)

        override fun loadAd(vad: AbstractAd) {
            // With an empty unit id no MAX object is created, and the caller gets a load error at
            // once.
            if (unionId.isEmpty()) {
                vad.dispatchEvent(VideoAdEvent.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }

            // Built only on the first load of this instance, with the listener attached before any
            // loadAd call, so no callback arrives before it is registered.
            if (interstitialAd == null) {
                interstitialAd = MaxInterstitialAd(unionId, ActivityHolder.activity())
                PlatformMaxAdListener(loadingVad, showingVad).also {
                    interstitialAd!!.setRevenueListener(it)
                    interstitialAd!!.setListener(it)
                }
            }

            // An ad that is already cached is reported as loaded right away.
            if (interstitialAd!!.isReady) {
                // Clears the slot so a callback from an earlier pending load cannot answer a
                // request that has already been satisfied.
                loadingVad.value = null
                vad.dispatchEvent(VideoAdEvent.VideoPlatformLoad, true)
            } else {
                // Must be stored before loadAd, because onAdLoaded or onAdLoadFailed reads this
                // slot to find the caller.
                loadingVad.value = vad
                interstitialAd!!.loadAd()
            }
        }

        override fun showAd(vad: AbstractAd) {
            // interstitialAd stays null until loadAd has run once, so showing before any load is
            // reported as a show error.
            if (interstitialAd == null || !interstitialAd!!.isReady) {
                vad.dispatchEvent(
                    VideoAdEvent.VideoPlatformShowError,
                    Exception("not ready yet")
                )
                return
            }

            // Set before showAd so that onAdDisplayed and later callbacks can reach this ad.
            showingVad.value = vad

            interstitialAd!!.showAd(vad.placement, vad.buildCustomData())
        }
    }

    class PlatformMaxRewarded : AdPlatform {
        private val unionId = SdkState.appConfig.adRewardUnionId

        override val platformName: String
            get() = MEDIATION_NAME

        override val isRewarded: Boolean
            get() = false

        override val adName: String
            get() = unionId

        override val isLoaded: Boolean
            get() = initialized

        private var rewardedAd: MaxRewardedAd? = null
        private val loadingVad: AtomicRef<AbstractAd?> = atomic(null)
        private val showingVad: AtomicRef<AbstractAd?> = atomic(null)

        override fun loadAd(vad: AbstractAd) {
            if (unionId.isEmpty()) {
                vad.dispatchEvent(VideoAdEvent.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }

            // Follows the same rules as the interstitial: created lazily, listener attached before
            // the first load.
            if (rewardedAd == null) {
                rewardedAd = MaxRewardedAd.getInstance(unionId, ActivityHolder.activity())
                PlatformMaxRewardListener(loadingVad, showingVad).also {
                    rewardedAd!!.setRevenueListener(it)
                    rewardedAd!!.setListener(it)
                }
            }

            // An ad that is already cached is reported as loaded right away.
            if (rewardedAd!!.isReady) {
                loadingVad.value = null
                vad.dispatchEvent(VideoAdEvent.VideoPlatformLoad, true)
            } else {
                // Stored before loadAd for the same reason as the interstitial: the listener finds
                // the caller through this slot.
                loadingVad.value = vad
                rewardedAd!!.loadAd()
            }
        }

        override fun showAd(vad: AbstractAd) {
            if (rewardedAd == null || !rewardedAd!!.isReady) {
                vad.dispatchEvent(
                    VideoAdEvent.VideoPlatformShowError,
                    Exception("not ready yet")
                )
                return
            }

            showingVad.value = vad
            rewardedAd!!.showAd(vad.placement, vad.buildCustomData())
        }
    }

    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var initialized: Boolean = false

    fun initialize() {
        Napier.d { "PlatformMax initSDK" }

        AppLovinPrivacySettings.setHasUserConsent(true, ActivityHolder.activity())
        AppLovinSdk.getInstance(ActivityHolder.context).mediationProvider = MEDIATION_NAME
        initialized = true
        // EventBus receives the enum's ordinal as a plain int, not the enum value itself.
        AppLovinSdk.initializeSdk(ActivityHolder.context) { configuration: AppLovinSdkConfiguration ->
            EventBus.send(FlowEvent.AdInitialized.ordinal)
            Napier.d { "PlatformMax initialized - ${configuration.countryCode}" }
            FirebaseCrashlytics.getInstance().setCustomKey("country", configuration.countryCode)
        }
    }

    /**
     * Returns null when no rewarded unit id is configured, so no rewarded option is offered.
     */
    fun createRewardedLoader(): GuardAdManager.Option? {
        val appConfig = SdkState.appConfig
        if (appConfig.adRewardUnionId.isEmpty()) return null
        return GuardAdManager.Option(
            PlatformMaxRewarded(),
            20 * 60 * 1000
        )
    }

    /**
     * Returns null when no interstitial unit id is configured.
     */
    fun createInterstitialLoader(): GuardAdManager.Option? {
        val appConfig = SdkState.appConfig
        if (appConfig.adInterUnionId.isEmpty()) return null
        return GuardAdManager.Option(
            PlatformMaxInterstitial(),
            20 * 60 * 1000
        )
    }

    /**
     * A null ad or null fields become empty strings. For example, a null ad gives ("", ""), so
     * callers always receive two non-null values.
     */
    fun getNetworkInfo(ad: MaxAd?): Pair<String, String> {
        return Pair(ad?.networkName ?: "", ad?.networkPlacement ?: "")
    }
}
