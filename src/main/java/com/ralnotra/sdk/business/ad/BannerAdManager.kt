/*
 * Keeps one banner entry per placement name and handles two events. Init registers new or changed
 * placements, and show attaches the named placements and detaches the rest. Each view is added or
 * removed only when the entry's atomic visible flag actually changes.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.Flow998_BannerOptions
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.Logger

/**
 * 横幅广告管理器
 *
 * 管理横幅广告的生命周期，处理 AdBannerInit 和 AdBannerShow 事件
 */
internal class BannerAdManager : EventHandler {
    companion object {
        private val logger = Logger(BannerAdManager::class)
    }

    private val adapter = MaxBannerAdapter()
    /**
     * Insertion-ordered and keyed by placement name. Entries are overwritten by registerAd but
     * never removed here.
     */
    private val ads: MutableMap<String, BannerAdEntry> = LinkedHashMap()

    override val listeners: List<EventDefinition<*>> get() = emptyList()

    /**
     * Both bindings wait for FlowEvent.Init, so neither handler runs before SDK init has been
     * handled. Both run on the main thread, since they create, add and remove views.
     */
    override val eventHandlers: List<EventRegistration<*, *>> get() = listOf(
        EventBinding<List<Flow998_BannerOptions>>(
            eventId = FlowEvent.AdBannerInit.ordinal,
            handler = { id, arg, ctx -> TaskExecutor.post { onInit(id, arg, ctx) } }
        ).dependsOn(FlowEvent.Init.ordinal),
        EventBinding<List<String>>(
            eventId = FlowEvent.AdBannerShow.ordinal,
            handler = { id, arg, ctx -> TaskExecutor.post { onShow(id, arg, ctx) } }
        ).dependsOn(FlowEvent.Init.ordinal)
    )

    private fun onShow(eventId: Int, pnames: List<String>, context: EventHandlerContext) {
        // While recording, the whole show list is dropped and flags stay unchanged, so it must be
        // sent again later to take effect.
        if(SdkState.recordingScreen.value) return
        val shouldDisplay = pnames.toSet()
        ads.forEach { (pName, entry) ->
            if (shouldDisplay.contains(pName)) {
                // The flag only goes false to true once, so showing ["a"] twice adds a's view a
                // single time.
                if (entry.getVisibleFlag().compareAndSet(false, true)) {
                    adapter.showBanner(entry)
                }
            } else {
                // With a and b visible and pnames ["a"], only b's flag flips to false and its view
                // is detached.
                if (entry.getVisibleFlag().compareAndSet(true, false)) {
                    adapter.removeAdView(entry)
                }
            }
        }
    }

    /**
     * 初始化Banner广告
     * @param eventId 事件ID
     * @param arg 广告配置列表
     */
    private fun onInit(eventId: Int, arg: List<Flow998_BannerOptions>, context: EventHandlerContext) {
        val options = LinkedHashMap<String, Flow998_BannerOptions>()
        // For duplicate pnames the last options win, while the first-seen order is kept.
        arg.forEach { options[it.pname] = it }

        // 处理广告配置（更新或新建）
        options.forEach { (pname, opts) ->
            val entry = ads[pname]
            // Equal options leave the entry alone, and placements missing from arg stay registered
            // as they are.
            if (entry == null) {
                // 新的广告配置
                registerAd(pname, opts)
            } else if (entry.options.eq(opts).not()) {
                // 配置已更改，先隐藏旧广告，再重新注册
                adapter.hideBanner(entry)
                // The replacement entry starts with visible false, so the next show event attaches
                // its new view.
                registerAd(pname, opts)
            }
        }
    }

    /**
     * 注册广告
     * @param key 广告位名称
     * @param options 广告配置
     */
    private fun registerAd(key: String, options: Flow998_BannerOptions) {
        val adEntry = BannerAdEntry(options, "max", adapter.unionId)
        // Five fields joined by '^'; a missing id leaves an empty field, for example
        // did^faid^^uid^key.
        val customData = buildString {
            append(SdkState.deviceInfo.did)
            append('^')
            append(SdkState.deviceInfo.getFaid() ?: "")
            append('^')
            append(SdkState.deviceInfo.getOaid() ?: "")
            append('^')
            append(SdkState.loginSdk.getUid() ?: "")
            append('^')
            append(AdManager.nextRequestKey())
        }
        // If the adapter skips loading, the entry is still stored but holds no view, so show and
        // remove do nothing for it.
        adapter.loadBannerView(adEntry, customData = customData)
        ads[key] = adEntry
    }
}
