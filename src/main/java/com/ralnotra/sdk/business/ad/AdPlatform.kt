/*
 * Contract for one ad network, through which AdBase loads with loadAd and shows with showAd.
 */
package com.ralnotra.sdk.business.ad

interface AdPlatform {
    val adName: String
    val platformName: String
    /**
     * Defaults to not loaded, and onAdShown defaults to doing nothing.
     */
    val isLoaded: Boolean get() = false

    /**
     * Has no default, so every platform must declare it.
     */
    val isRewarded: Boolean

    fun showAd(vad: AbstractAd)
    fun onAdShown(vad: AbstractAd, webView: GuardVideoAdWebView) {}
    fun loadAd(vad: AbstractAd)
}
