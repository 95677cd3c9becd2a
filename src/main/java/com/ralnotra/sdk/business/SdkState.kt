/*
 * Process-wide state shared by internal modules. Device info, app config and the event reporter
 * are built on first read and cached afterwards. Flags, region and callbacks are atomics. The URL
 * builders join UrlScheme.ServerScheme, an optional prefix followed by "-", the current region
 * value and the path.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.Flow998_DataCharge
import com.ralnotra.sdk.business.login.UserProfile
import com.ralnotra.sdk.business.push.EventReporter
import com.ralnotra.sdk.common.UrlScheme
import com.ralnotra.sdk.common.event.EventBus
import kotlinx.atomicfu.atomic

/**
 * SDK 全局状态：单例对象，供内部模块共享。
 */
internal object SdkState {
    /**
     * Taken when the object is first initialized, which happens on its first access rather than at
     * process start.
     */
    val startTimeMillis: Long = System.currentTimeMillis()

    private val deviceInfoLazy: Lazy<DeviceInfo> = lazy { getDeviceInfo() }
    /** 设备信息 */
    val deviceInfo: DeviceInfo get() = deviceInfoLazy.value

    /**
     * requireAppConfig runs only on the first read of appConfig, and its result is reused for
     * every later read.
     */
    private val appConfigLazy: Lazy<AppConfig> = lazy { requireAppConfig() }
    /** SDK 配置 */
    val appConfig: AppConfig get() = appConfigLazy.value

    private val eventReporterLazy: Lazy<EventReporter> = lazy { EventReporter() }
    /** 推送事件 */
    val eventReporter: EventReporter get() = eventReporterLazy.value

    /** 是否录屏模式 (RECORDING_SCREEN) */
    val recordingScreen = atomic(false)

    /** 是否已启动 */
    val startedFlag = atomic(false)

    /** 区域标识，用于拼接 URL */
    val region = atomic(getSdkRegion())

    /** 是否跳过保底广告 (ad_guard_skip) */
    val adGuardSkip = atomic(false)

    val chargeCallback = atomic<((Int, String, Flow998_DataCharge) -> Unit)?>(null)

    /** 登录管理对象 */
    val loginSdk = UserProfile()

    /**
     * Defaults to a function returning 0, so chargeCanCount reads 0 until a function is
     * registered; every read calls the current function again.
     */
    private val chargeCanCountFn = atomic<() -> Int> { 0 }
    /** 可充值次数 */
    val chargeCanCount: Int get() = chargeCanCountFn.value.invoke()
    /**
     * 外部注册充值可用次数查询。若返回 1 则触发 [FlowEvent.ChargeCan]，否则清除该事件。
     * @param fn 返回当前可充值次数
     */
    fun setChargeCanCountFn(fn: () -> Int) {
        chargeCanCountFn.value = fn
        // The new function is called once right away, and only an exact 1 triggers the event; 0 or
        // 2 both clear it.
        if (fn() == 1) {
            EventBus.trigger(FlowEvent.ChargeCan.ordinal, 1)
        } else {
            EventBus.clearEvent(FlowEvent.ChargeCan.ordinal)
        }
    }


    /** 构建带当前 region 的完整 URL。 */
    fun buildRegionUrl(path: String): String {
        return UrlScheme.ServerScheme + "://" + region.value + path
    }

    /** 有登录区域时以其为前缀构建 URL，否则同 [buildRegionUrl]。 */
    fun buildServerUrl(path: String): String {
        val region = loginSdk.getRegion()
        return if (!region.isNullOrEmpty()) {
            UrlScheme.ServerScheme + "://" + region + "-" + this.region.value + path
        } else {
            buildRegionUrl(path)
        }
    }

    /** 构建指定前缀 region 的完整 URL，前缀为空时不带前缀。 */
    fun buildSuffixedUrl(region: String?, path: String): String {
        return if (region.isNullOrEmpty()) {
            UrlScheme.ServerScheme + "://" + this.region.value + path
        } else {
            UrlScheme.ServerScheme + "://" + region + "-" + this.region.value + path
        }
    }

    /** 从订单号解析 region（取前 2 字符）并构建 URL，失败时同 [buildRegionUrl]。 */
    fun buildOrderUrl(orderSn: String, path: String): String {
        return runCatching {
            // Order numbers shorter than two characters make substring throw, and runCatching
            // turns that into the unprefixed URL; "ab123" uses prefix "ab", while "x" falls back.
            val region = orderSn.substring(0, 2)
            UrlScheme.ServerScheme + "://" + region + "-" + this.region.value + path
        }.getOrElse { buildRegionUrl(path) }
    }
}
