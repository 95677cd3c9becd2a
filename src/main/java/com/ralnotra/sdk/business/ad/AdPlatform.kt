package com.ralnotra.sdk.business.ad

interface AdCallback {
    val adName: String
    val platformName: String
    /**
     * Defaults to not loaded, and onAdShown defaults to doing nothing.
     */
    val isLoaded: Boolean get() = false

    val isRewarded: Boolean

    fun onAdLoaded(vad: AbstractAd)
    fun onAdShown(vad: AbstractAd, ad: GuardVideoAdWebView) {}
    fun onAdClosed(vad: AbstractAd)
}
