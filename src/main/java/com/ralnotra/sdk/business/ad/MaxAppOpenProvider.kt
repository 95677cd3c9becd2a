/*
 * Wraps a single MAX app-open ad whose unit id is read from the app config when the provider is
 * built. loadAd creates the ad lazily, then either reports readiness at once or records the
 * requesting ad in loadingVad and starts a platform load. showAd records the ad in showingVad
 * before showing it. Both atomics go to one listener object that serves as both the revenue
 * listener and the ad listener.
 */
package com.ralnotra.sdk.business.ad

import com.applovin.mediation.ads.MaxAppOpenAd
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import kotlinx.atomicfu.atomic

class MaxAppOpenProvider: AdPlatform {

    var maxAd: MaxAppOpenAd? = null

    override fun onAdShown(vad: AbstractAd, webView: GuardVideoAdWebView) {
        super.onAdShown(vad, webView)
    }

    override fun loadAd(vad: AbstractAd) {
        if(unionId.isEmpty()){
            vad.dispatchEvent(VideoAdEvent.VideoPlatformLoadError,Exception("unionId empty"))
            return
        }

        if (maxAd== null) {
            // Created once, with the activity that is current at the first load. Later loads reuse
            // this instance.
            maxAd = MaxAppOpenAd(unionId, ActivityHolder.activity!!)
            PlatformMaxAdListener(loadingVad,showingVad).also {

                maxAd!!.setRevenueListener(it)
                maxAd!!.setListener(it)


            }
        }
        // A ready ad answers the load at once and clears loadingVad, because no platform load is
        // started in this case.
        if (maxAd!!.isReady){
            loadingVad.value = null
            vad.dispatchEvent(VideoAdEvent.VideoPlatformLoad, true)
        }else{
            loadingVad.value = vad
            maxAd!!.loadAd()
        }
    }

    val unionId = SdkState.appConfig.adAppOpenUnionId
    override fun showAd(vad: AbstractAd) {

        if(maxAd!=null && maxAd!!.isReady) {
            showingVad.value = vad
            maxAd!!.showAd(vad.placement, vad.buildCustomData())
        }else{
            vad.dispatchEvent(VideoAdEvent.VideoPlatformShowError,Exception("not ready yet"))
        }


    }

    //标识name
    override val adName: String
        get() = unionId
    override val platformName: String
        get() = "max"

    override val isRewarded: Boolean
        get() = false
    private val loadingVad = atomic<AbstractAd?>(null)
    private val showingVad  = atomic<AbstractAd?>(null)

    /**
     * Reports whether the MAX platform is initialized, not whether this ad is ready.
     */
    override val isLoaded: Boolean
        get() = PlatformMax.initialized

}
