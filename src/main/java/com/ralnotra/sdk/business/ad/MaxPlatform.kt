package com.ralnotra.sdk.business.ad

class MaxPlatform : AdCallback {
    override fun onAdShown(
        ad: AbstractAd,
        view: GuardVideoAdWebView
    ) {
        super.onAdShown(ad, view)
    }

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

    override fun onAdClosed(vad: AbstractAd) {
        platformState.onAdClosed(vad)
    }

    override fun onAdLoaded(vad: AbstractAd) {
        platformState.onAdLoaded(vad)
    }

    companion object {
        val config: GuardAdManager? get() = defaultConfig.value

        /**
         * Built once, on first access. With no fallback provider the option list is empty and
         * config stays null.
         */
        private val defaultConfig: Lazy<GuardAdManager?> =
            lazy {
                buildList {
                    AdmobManager.createFallbackProvider()?.let(::add)
                }.takeIf(List<GuardAdManager.Option>::isNotEmpty)?.let { options ->
                    GuardAdManager("6", options)
                }
            }
    }
}
