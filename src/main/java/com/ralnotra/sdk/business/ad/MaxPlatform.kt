/*
 * Adapts AdPlatform to a lazily built PlatformMax.PlatformMaxRewarded: load, show, loaded state
 * and ad name are all forwarded to it. onAdShown only delegates to the interface default. The
 * companion builds one shared GuardAdManager for the rewarded ad type from the fallback provider
 * list.
 */
package com.ralnotra.sdk.business.ad

class MaxPlatform : AdPlatform {
    override fun onAdShown(
        vad: AbstractAd,
        webView: GuardVideoAdWebView
    ) {
        super.onAdShown(vad, webView)
    }

    /**
     * Created on first use of any delegating member, then reused for every load and show.
     */
    val platformState by lazy {
        PlatformMax.PlatformMaxRewarded()
    }

    override val isRewarded: Boolean
        get() = false
    override val platformName: String
        get() = "max"
    override val isLoaded: Boolean
        get() = platformState.isLoaded
    override val adName: String
        get() = platformState.adName

    override fun loadAd(vad: AbstractAd) {
        platformState.loadAd(vad)
    }

    override fun showAd(vad: AbstractAd) {
        platformState.showAd(vad)
    }

    companion object {
        val guardManager: GuardAdManager? get() = guardManagerLazy.value

        /**
         * Built once, on first access. With no fallback provider the option list is empty and
         * guardManager stays null.
         */
        private val guardManagerLazy: Lazy<GuardAdManager?> =
            lazy {
                buildList {
                    AdmobManager.createFallbackProvider()?.let(::add)
                }.takeIf(List<GuardAdManager.Option>::isNotEmpty)?.let { options ->
                    GuardAdManager(AdManager.AD_TYPE_REWARDED, options)
                }
            }
    }
}
