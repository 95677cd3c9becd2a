package com.ralnotra.sdk.business.ad

class VideoAdPlatform : AdPlatform {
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

    override fun showAd(vad: AbstractAd) {
        state.showAd(vad)
    }

    override fun loadAd(vad: AbstractAd) {
        state.loadAd(vad)
    }

    override val isRewarded: Boolean = false

    companion object {
        /**
         * Built once, on the first guardManager read. It is null when no provider is available, such
         * as when the admob interstitial unit id is empty.
         */
        private val guardManagerLazy: Lazy<GuardAdManager?> = lazy {
            val providers = ArrayList<GuardAdManager.Option>()

            // Admob primary provider
            AdmobManager.createPrimaryProvider()?.let { providers.add(it) }

            if (providers.isEmpty()) null else GuardAdManager(AdManager.AD_TYPE_INTERSTITIAL, providers)
        }
        val guardManager: GuardAdManager? get() = guardManagerLazy.value
    }
}
