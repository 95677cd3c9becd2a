package com.ralnotra.sdk.business.ad

interface AdCallback {
    val adName: String
    val platformName: String
    /**
     * Defaults to not loaded, and onAdShown defaults to doing nothing.
     */
    fun isLoaded(): Boolean = false

    val isRewarded: Boolean

    fun onAdLoaded(vad: AbstractAd)
    fun onAdShown(vad: AbstractAd, ad: GuardVideoAdWebView) {}
    fun onAdClosed(vad: AbstractAd)
}
