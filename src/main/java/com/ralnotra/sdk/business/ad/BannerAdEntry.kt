/*
 * Holds one banner placement's options and two atomics shared with BannerAdManager and
 * MaxBannerAdapter: the visibility flag the manager flips and the ad view the adapter stores,
 * attaches and detaches.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.Flow998_BannerOptions
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * 横幅广告实体类
 *
 * 封装单个横幅广告的配置、状态和视图信息
 */
internal class BannerAdEntry(
    val options: Flow998_BannerOptions,
    override val platform: String,
    override val unionId: String
) : AdUnitInfo {
    // 广告是否可见
    private val visible = atomic(false)
    // 广告视图引用
    private val adView = atomic<Any?>(null)

    fun getVisibleFlag(): AtomicBoolean = visible

    /**
     * Computed on every read, not stored.
     */
    override val id: String get() = AdManager.nextRequestKey()

    override val name: String get() = options.pname

    override val adType: String
        get() = AdManager.AD_TYPE_BANNER

    fun getAdViewRef(): AtomicRef<Any?> = adView
}
