/*
 * Binds the video (interstitial) ad events to the AdBase handlers, using VideoAdPlatform and its
 * shared guard manager. Preload and show wait on FlowEvent.Init, while the platform load, show,
 * error and close callbacks have no dependency.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventRegistration

/**
 * The AD_TYPE_INTERSTITIAL here is the same id that VideoAdPlatform passes to GuardAdManager.
 */
class VideoAdHandler(eventBase: Int) :
    AdBase(VideoAdPlatform(), AdManager.AD_TYPE_INTERSTITIAL, eventBase),
    EventHandler {

    /**
     * Read on each access. It stays null when no admob interstitial unit id is configured.
     */
    override val adManager: GuardAdManager? get() = VideoAdPlatform.guardManager

    override val listeners: List<EventDefinition<*>> = emptyList()

    /**
     * A getter, so each read builds a fresh list of registrations.
     */
    override val eventHandlers: List<EventRegistration<*, *>> get() {
        return listOf(
            EventCallHandler(
                VideoAdEvent.VideoPreload.eventIdFor(),
                ::callPreload,
            ).dependsOn(FlowEvent.Init.ordinal),

            EventBinding(VideoAdEvent.VideoPlatformLoadError.eventIdFor(), ::onPlatformLoadError),
            EventBinding(VideoAdEvent.VideoPlatformLoad.eventIdFor(), ::onPlatformLoad),
            EventBinding(VideoAdEvent.VideoShow.eventIdFor(), ::onShow).dependsOn(FlowEvent.Init.ordinal),

            EventBinding(VideoAdEvent.VideoPlatformShowError.eventIdFor(), ::onPlatformShowError),
            EventBinding(VideoAdEvent.VideoPlatformShow.eventIdFor(), ::onPlatformShow),

            EventBinding(VideoAdEvent.VideoPlatformClose.eventIdFor(), ::onPlatformClose),
        )
    }
}
