/*
 * Routes MAX rewarded-ad callbacks to AbstractAd objects held in two shared atomic slots, one for
 * the ad awaiting a load and one for the ad on screen. Load success or failure empties the load
 * slot with getAndSet(null), so a pending load gets one outcome; display failure and hide empty
 * the show slot the same way. Clicks, displays, revenue and rewards only read the show slot, so
 * several can reach the same ad before it closes. A callback whose slot is null is ignored.
 */
package com.ralnotra.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef

internal class PlatformMaxRewardListener(
    private val vadLoad: AtomicRef<AbstractAd?>,
    private val vadShow: AtomicRef<AbstractAd?>
) : MaxRewardedAdListener, MaxAdRevenueListener {
    override fun onAdClicked(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdClicked" }
        val info = PlatformMax.getNetworkInfo(ad)
        // The pair's first and second become the event's network and placement.
        vadShow.value?.reportClick(AdEvent(info.first, info.second))
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        Napier.d { "PlatformMaxRewardListener onAdDisplayFailed" }
        vadShow.getAndSet(null)?.dispatchEvent(
            VideoAdEvent.VideoPlatformShowError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdDisplayed" }
        val info = PlatformMax.getNetworkInfo(ad)
        vadShow.value?.dispatchEvent(VideoAdEvent.VideoPlatformShow, AdEvent(info.first, info.second))
    }

    override fun onAdHidden(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdHidden" }
        // Close carries no payload; after this, later show-slot callbacks find null and are
        // dropped.
        vadShow.getAndSet(null)?.dispatchEvent(VideoAdEvent.VideoPlatformClose, null)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        Napier.d { "PlatformMaxRewardListener onAdLoadFailed" }
        vadLoad.getAndSet(null)?.dispatchEvent(
            VideoAdEvent.VideoPlatformLoadError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }

    override fun onAdLoaded(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdLoaded" }
        vadLoad.getAndSet(null)?.dispatchEvent(VideoAdEvent.VideoPlatformLoad, true)
    }

    override fun onAdRevenuePaid(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdRevenuePaid" }
        val info = PlatformMax.getNetworkInfo(ad)
        // Revenue goes out through reportShow, so this callback, not onAdDisplayed, carries the
        // paid value; a null ad leaves revenue and precision null.
        vadShow.value?.reportShow(
            AdEvent(info.first, info.second, revenue = ad?.revenue, precision = ad?.revenuePrecision)
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onRewardedVideoCompleted(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onRewardedVideoCompleted" }
    }

    @Deprecated("Deprecated in Java")
    override fun onRewardedVideoStarted(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onRewardedVideoStarted" }
    }

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        Napier.d { "PlatformMaxRewardListener onUserRewarded" }
        vadShow.value?.dispatchEvent(VideoAdEvent.VideoPlatformReward, null)
    }
}
