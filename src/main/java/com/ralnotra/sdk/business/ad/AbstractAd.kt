/*
 * Base for ad slots. It exposes the unit's identifiers from spec, holds the loaded ad with its
 * load time in an atomic reference, and judges expiry from that time. It also posts video events
 * on the bus, with ids shifted by eventBase.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventBus
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

abstract class AbstractAd(
    val eventBase: Int,
    val ttlMillis: Int = 20 * 60 * 1000
) {
    val slotId: String
        get() = spec.id
    abstract val spec: AdUnit
    val placement: String
        get() = spec.name
    open val unitId: String
        get() = spec.unionId
    open val adType: String
        get() = spec.adType

    /**
     * Load time in epoch milliseconds paired with the ad object, or null until setPayload is first
     * called.
     */
    private val state = atomic<Pair<Long, Any>?>(null)
    val stateRef: AtomicRef<Pair<Long, Any>?>
        get() = state
    val payload: Any?
        get() = state.value?.second

    fun setPayload(ad: Any) {
        state.value = System.currentTimeMillis() to ad
    }

    /**
     * Fields are joined by '^' in a fixed order, and null ids become empty fields, so there are
     * always four separators.
     */
    fun buildCustomData(): String {
        return buildList {
            add(SdkState.deviceInfo.did)
            add(SdkState.deviceInfo.getFaid().orEmpty())
            add(SdkState.deviceInfo.getOaid().orEmpty())
            add(SdkState.loginSdk.getUid().orEmpty())
            add(spec.id)
        }.joinToString("^")
    }

    /**
     * With the default 20-minute TTL, an ad loaded at time t stays valid until t+25 min, or only
     * until t+20 min when refresh is true. If there is no payload the ad is invalid, unless the
     * TTL is Int.MAX_VALUE.
     */
    fun isValid(refresh: Boolean = false): Boolean {
        return ttlMillis == Int.MAX_VALUE
                || ((state.value
            ?: return false).first + ttlMillis + (if (refresh) 0 else 5 * 60 * 1000)
                > System.currentTimeMillis())
    }

    open fun dispatchEvent(
        event: VideoAdEvent,
        extra: Any?
    ) {
        // The payload is the ad alone, or the ad paired with extra when extra is non-null.
        EventBus.dispatch(
            event.ordinal + eventBase, extra?.let { this to it }
                ?: this, true
        )
    }

    open fun reportShow(data: AdEvent) {
        AdAnalytics.trackRevenue(spec, data)
    }

    open fun reportClick(data: AdEvent) {
        AdAnalytics.trackClick(spec, data)
    }

}
