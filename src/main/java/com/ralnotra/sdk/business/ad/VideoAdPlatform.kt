package com.ralnotra.sdk.business.ad

class VideoAdPlatform : AdCallback {
    /**
     * The interstitial is created on first use of any member below, not at construction.
     */
    private val stateLazy = lazy { PlatformMax.PlatformMaxInterstitial() }
    private val state by stateLazy

    override val adName: String
        get() = state.adName

    override val platformName: String
        get() {
            // Touching the state initializes the platform before its name is reported
            state
            return "max"
        }

    override val isLoaded: Boolean
        get() = state.isLoaded

    override fun onAdLoaded(vad: AbstractAd) {
        state.onAdLoaded(vad)
    }

    override fun onAdClosed(vad: AbstractAd) {
        state.onAdClosed(vad)
    }

    override val isRewarded: Boolean = false

    companion object {
        /**
         * Built once, on the first adConfig read. It is null when no provider is available, such
         * as when the admob interstitial unit id is empty.
         */
        private val adConfigLazy: Lazy<GuardAdManager?> = lazy {
            val providers = ArrayList<GuardAdManager.Option>()

            // Admob primary provider
            AdmobManager.createPrimaryProvider()?.let { providers.add(it) }

            if (providers.isEmpty()) null else GuardAdManager("3", providers)
        }
        val adConfig: GuardAdManager? get() = adConfigLazy.value
    }
}
