/*
 * Handles rewarded video events for one eventBase on top of AdBase, using a MaxPlatform and the
 * companion's guard manager. Each registration maps an event id, derived from a VideoAdEvent, to a
 * handler, and preload and show wait on FlowEvent.Init. A reward event marks the ad, and the later
 * close event reads that mark to report success or AdRewardFail to the caller's callback.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SessionCounters
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration

class VideoEventHandler(
    eventBase: Int,
) : AdBase(platform = MaxPlatform(), adType = AdManager.AD_TYPE_REWARDED, eventBase = eventBase), EventHandler {
    override val listeners: List<EventDefinition<*>> = emptyList()

    /**
     * Because this is a getter, the list is rebuilt on each read. Preload uses EventCallHandler,
     * while the other events use plain bindings.
     */
    override val eventHandlers: List<EventRegistration<*, *>> get() {
        return listOf(
            EventCallHandler(
                id = eventIdFor(VideoAdEvent.VideoPreload),
                handleEvent = ::callPreload,
            ).dependsOn(FlowEvent.Init.ordinal),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformLoadError), ::onPlatformLoadError),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformLoad), ::onPlatformLoad),
            EventBinding(eventIdFor(VideoAdEvent.VideoShow), ::onShow)
                .dependsOn(FlowEvent.Init.ordinal),
            EventBinding(
                eventIdFor(VideoAdEvent.VideoPlatformShowError),
                ::onPlatformShowError
            ),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformShow), ::onPlatformShow),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformReward), ::onPlatformReward),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformClose), ::onPlatformClose),
        )
    }

    override val adManager: GuardAdManager?
        get() = MaxPlatform.guardManager

    override fun onPlatformClose(
        eventId: Int,
        ad: VideoAd,
        context: EventHandlerContext
    ) {
        logger.log { "onPlatformClose-${platform.adName}" }
        val adData = ad.adData
        // When ad data is missing, the play record gets empty network and placement strings.
        AdAnalytics.trackEvent(
            "play",
            ad.spec,
            mutableMapOf(
                "pname" to ad.spec.name,
                "runion" to (adData?.network ?: ""),
                "rcode" to (adData?.placement ?: ""),
                "spent" to ad.elapsedMillis
            )
        )
        // Removing the slot's entry means a second close for the same slot finds nothing and
        // invokes no callback.
        showingAds.remove(ad.slotId)?.callBack?.let { callBack ->
            val isSuccess = ad.isRewarded
            val code =
                if (isSuccess) ResultCode.Success else ResultCode.AdRewardFail
            // The callback receives 1 for a granted reward and 0 otherwise.
            callBack.invoke(
                if (isSuccess) 1 else 0, ErrorMapper.map(code), ""
            )
            if (isSuccess) {
                SessionCounters.instance.saveRewarded()
            }
        }
        // The event is consumed whether or not a callback was pending.
        context.bus.consume(eventId)
    }

    fun onPlatformReward(
        eventId: Int,
        ad: VideoAd,
        context: EventHandlerContext
    ) {
        // Only sets the mark; the outcome is delivered when the close event arrives.
        ad.markRewarded()
    }
}
