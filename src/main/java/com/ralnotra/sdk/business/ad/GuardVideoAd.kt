/*
 * Wraps whichever ad is currently attached. Show, click, show-error and reward go to that ad, and
 * any AdEvent is rewritten so its network is this guard's platform name. Load, load-error and
 * close are posted on the bus under the guard's own eventBase. Load failures are reported to the
 * SDK event reporter with the platform's numeric code.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventBus
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class GuardVideoAd(
    eventBase: Int,
    ttlMillis: Int,

    val platformName: String,

    private val typeCode: String
) : AbstractAd(eventBase, ttlMillis) {

    /**
     * The attached ad starts as null, and each attachVad call replaces it.
     */
    val currentVad: AtomicRef<AbstractAd?> = atomic(null)

    override val adType: String
        get() = typeCode

    fun attachVad(vad: AbstractAd) {
        currentVad.value = vad

        vad.setPayload(this)
    }

    /**
     * Reading spec before any attachVad call throws NullPointerException.
     */
    override val spec: AdUnit get() = currentVad.value!!.spec

    /**
     * This returns the platform name, not an ad unit id.
     */
    override val unitId: String get() = platformName

    fun withPlatformName(event: AdEvent): AdEvent {
        if (event.network == platformName) {
            return event
        }

        // Example: an event with network "admob" seen by a guard named "mtg" becomes a copy with
        // network "mtg" and all other fields kept. A matching name returns the same instance.
        return AdEvent(platformName, event.placement, event.revenue, event.precision, event.currency)
    }

    /**
     * This unionId is reported as "code".
     */
    fun reportLoadError(error: Throwable, failureCount: Int, unionId: String) {
        // "union" holds the platform's numeric code, so "huawei" gives 6.
        SdkState.eventReporter.logSdk(
            "/flowsdk/ad",
            mapOf(
                "union" to AdManager.platformCode(platformName),
                "code" to unionId,
                "event" to "error",
                "data" to mapOf(
                    "adtype" to adType,
                    "msg" to "guard load fail," + error.message,
                    "event" to "stuff",
                    "count" to failureCount
                )
            )
        )
    }

    override fun dispatchEvent(event: VideoAdEvent, extra: Any?) {
        when (event) {
            // Load, load-error and close are posted under this guard's eventBase, with the guard
            // itself in the Triple. Show-error and reward go unchanged to the attached ad. All of
            // these are dropped when no ad is attached.
            VideoAdEvent.VideoPlatformLoad, VideoAdEvent.VideoPlatformLoadError, VideoAdEvent.VideoPlatformClose -> {
                EventBus.post(eventBase, Triple(event, this, extra), true)
            }

            VideoAdEvent.VideoPlatformShowError, VideoAdEvent.VideoPlatformReward -> currentVad.value?.dispatchEvent(event, extra)

            VideoAdEvent.VideoPlatformShow -> {
                // Only AdEvent extras are rewritten; any other extra passes through unchanged.
                val normalized = if (extra is AdEvent) withPlatformName(extra) else extra

                currentVad.value?.dispatchEvent(event, normalized)
            }
            else -> Unit
        }
    }

    /**
     * When no ad is attached, the click is dropped.
     */
    override fun reportClick(data: AdEvent) {
        currentVad.value?.reportClick(withPlatformName(data))
    }

    override fun reportShow(data: AdEvent) {
        currentVad.value?.reportShow(withPlatformName(data))
    }
}
