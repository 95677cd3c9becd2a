/*
 * Turns MAX callbacks for an interstitial into VideoAdEvent dispatches on the AbstractAd held in
 * two atomic slots shared with PlatformMaxInterstitial. Load callbacks take the loading slot with
 * getAndSet(null), so each request gets one result. Display, click and revenue callbacks only read
 * the showing slot. Hide and display failure clear it, which ends that show. A callback that finds
 * its slot empty is dropped.
 */
package com.ralnotra.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef

class PlatformMaxAdListener(
    private val vadLoad: AtomicRef<AbstractAd?>,
    private val vadShow: AtomicRef<AbstractAd?>
) : MaxAdListener, MaxAdRevenueListener {
    override fun onAdLoaded(ad: MaxAd?) {
        Napier.d { "PlatformMaxAdListener onAdLoaded" }
        // Taking the slot means a duplicate onAdLoaded has no ad to notify.
        vadLoad.getAndSet(null)?.dispatchEvent(
            VideoAdEvent.VideoPlatformLoad,
            true
        )
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        Napier.d { "PlatformMaxAdListener onAdDisplayed" }
        PlatformMax.getNetworkInfo(ad).let {
            // The slot is read but not cleared, because click, revenue and hide callbacks for the
            // same show still need it.
            vadShow.value?.dispatchEvent(
                VideoAdEvent.VideoPlatformShow,
                AdEvent(it.first, it.second)
            )
        }
    }

    override fun onAdHidden(ad: MaxAd?) {
        Napier.d { "PlatformMaxAdListener onAdHidden" }
        // Clearing here means later callbacks for this show no longer reach the ad.
        vadShow.getAndSet(null)?.dispatchEvent(VideoAdEvent.VideoPlatformClose, null)
    }

    override fun onAdClicked(ad: MaxAd?) {
        Napier.d { "PlatformMaxAdListener onAdClicked" }
        PlatformMax.getNetworkInfo(ad).let {
            vadShow.value?.reportClick(
                AdEvent(it.first, it.second)
            )
        }
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        Napier.d { "PlatformMaxAdListener onAdLoadFailed" }
        // A null error still yields a message, as "code=null,msg=null".
        vadLoad.getAndSet(null)?.dispatchEvent(
            VideoAdEvent.VideoPlatformLoadError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        Napier.d { "PlatformMaxAdListener onAdDisplayFailed" }
        vadShow.getAndSet(null)?.dispatchEvent(
            VideoAdEvent.VideoPlatformShowError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }

    /**
     * Revenue reaches an ad only while it is still in the showing slot.
     */
    override fun onAdRevenuePaid(ad: MaxAd?) {
        PlatformMax.getNetworkInfo(ad).let {
            vadShow.value?.reportShow(
                AdEvent(it.first, it.second, ad?.revenue, ad?.revenuePrecision)
            )
        }
    }
}
