/*
 * Creates, attaches and detaches AppLovin MAX banner views for BannerAdEntry objects.
 * loadBannerView must run first: it builds a MaxAdView for the configured unit, sizes and
 * positions it, stores it in the entry, wires logging and revenue callbacks, and starts loading
 * with auto refresh. showBanner and removeAdView then use that stored view on the current
 * activity's decor root. The banner pixel size is computed once and reused.
 */
package com.ralnotra.sdk.business.ad

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ralnotra.sdk.Flow998_BannerOptions
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.logger.Logger

/**
 * AppLovin MAX 横幅广告适配器
 *
 * 负责加载、展示和移除横幅广告
 */
internal class MaxBannerAdapter {
    companion object {
        private val logger = Logger(MaxBannerAdapter::class)

        /**
         * 获取横幅广告尺寸
         * 根据设备类型（平板/手机）返回不同的尺寸
         */
        private val bannerSizes: Lazy<Pair<Int, Int>> = lazy {
            // Evaluated once on first use, with the activity current at that moment; e.g. a phone
            // gives 320x50 dp converted to pixels.
            val isTablet = AppLovinSdkUtils.isTablet(ActivityHolder.currentActivity())
            val heightDp = if (isTablet) 90 else 50
            val widthDp = if (isTablet) 728 else 320
            val widthPx = AppLovinSdkUtils.dpToPx(ActivityHolder.appContext, widthDp)
            val heightPx = AppLovinSdkUtils.dpToPx(ActivityHolder.appContext, heightDp)
            widthPx to heightPx
        }

        /**
         * 获取横幅广告尺寸
         * @return 宽度和高度的像素值
         */
        fun getSize(): Pair<Int, Int> = sizePair

        private val sizePair: Pair<Int, Int> get() = bannerSizes.value

        /**
         * Passes the paid ad's network, placement, revenue and precision to AdAnalytics together
         * with the entry.
         */
        private fun onAdRevenuePaid(entry: BannerAdEntry, ad: MaxAd) {
            AdAnalytics.trackRevenue(
                entry,
                AdEvent(
                    ad.networkName,
                    ad.networkPlacement,
                    ad.revenue,
                    ad.revenuePrecision
                )
            )
        }

    }

    /**
     * Read from app config on each access, so each new entry and log line uses the current value.
     */
    val unionId: String get() = SdkState.appConfig.adBannerUnionId

    fun getPlatformName(): String = "max"

    /**
     * 加载横幅广告视图
     * @param adEntry 横幅广告实体
     * @param customData 自定义数据
     */
    fun loadBannerView(adEntry: BannerAdEntry, customData: String) {
        // With an empty unit id the entry never gets a view.
        if (unionId.isEmpty()) return

        // 创建 MaxAdView
        val adView = MaxAdView(unionId, ActivityHolder.currentActivity())
        // Full width; only the height comes from the cached size.
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = getSize().second
        val layoutParams = FrameLayout.LayoutParams(width, height)

        // 设置显示位置
        if (adEntry.options.position == Flow998_BannerOptions.Position.TopCenter) {
            // Positions other than these two leave gravity unset.
            layoutParams.gravity = Gravity.TOP
        } else if (adEntry.options.position == Flow998_BannerOptions.Position.BottomCenter) {
            layoutParams.gravity = Gravity.BOTTOM
        }

        // 设置背景颜色
        if (adEntry.options.color != null) {
            // Errors are swallowed so a bad color does not stop the load.
            try {
                adView.setBackgroundColor(adEntry.options.color!!)
            } catch (t: Throwable) {
                // 忽略设置颜色时的错误
            }
        }

        adView.layoutParams = layoutParams
        // Stored before loading, so showBanner can attach the view even before onAdLoaded fires.
        adEntry.getAdViewRef().value = adView
        adView.setCustomData(customData)
        // Callbacks only log and never touch the entry's flag or view.
        adView.setListener(object : MaxAdViewAdListener {
            override fun onAdExpanded(ad: MaxAd) {
                logger.log { "onAdExpanded - ${adEntry.options.pname},${unionId}" }
            }

            override fun onAdCollapsed(ad: MaxAd) {
                logger.log { "onAdCollapsed - ${adEntry.options.pname},${unionId}" }
            }

            override fun onAdLoaded(ad: MaxAd) {
                logger.log { "onAdLoaded - ${adEntry.options.pname},${unionId}" }
            }

            override fun onAdDisplayed(ad: MaxAd) {
            }

            override fun onAdHidden(ad: MaxAd) {
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
                logger.log { "onAdLoadFailed - ${adEntry.options.pname},${unionId}, code=${error?.code},msg=${error?.message}" }
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError?) {
                logger.log { "onAdDisplayFailed - ${adEntry.options.pname},${unionId}, code=${error?.code},msg=${error?.message}" }
            }

            override fun onAdClicked(ad: MaxAd) {
                logger.log { "onAdClicked - ${adEntry.options.pname},${unionId}" }
            }
        })

        // 设置收益监听器
        adView.setRevenueListener { ad -> onAdRevenuePaid(adEntry, ad) }
        // 启动自动刷新
        adView.startAutoRefresh()
        // 加载广告
        adView.loadAd()
    }

    /**
     * 移除广告视图
     * @param adEntry 横幅广告实体
     */
    fun removeAdView(adEntry: BannerAdEntry) {
        // A null value, a non-MaxAdView or a view without a parent is left as is, so removing
        // twice does nothing.
        adEntry.getAdViewRef().value.let {
            when (it) {
                is MaxAdView -> {
                    (it.parent as? ViewGroup)?.removeView(it)
                }
            }
        }
    }

    /**
     * 显示横幅广告
     *
     * 将广告视图添加到 Activity 的根视图中。调用前需要先调用 [loadBannerView] 加载广告。
     *
     * @param adEntry 横幅广告实体，包含已加载的 MaxAdView
     *
     * @see loadBannerView
     * @see hideBanner
     * @see BannerAdManager.onShow
     */
    fun showBanner(adEntry: BannerAdEntry) {
        logger.log { "showBanner unionId:${unionId}" }
        // 将广告视图添加到根视图
        if (adEntry.getAdViewRef().value is MaxAdView) {
            // Needs a current activity. There is no parent check here; the manager's visible flag
            // keeps the view from being added twice.
            ActivityHolder.currentActivity()!!.window.decorView.rootView.let {
                (it as ViewGroup).addView(adEntry.getAdViewRef().value as MaxAdView)
            }
        }
    }

    /**
     * 隐藏横幅广告
     * @param adEntry 横幅广告实体
     */
    fun hideBanner(adEntry: BannerAdEntry) {
        // The view is only detached and stays stored in the entry.
        removeAdView(adEntry)
    }
}
