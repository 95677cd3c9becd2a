/*
 * Holds back app-open ad shows until the app-open stop flow event, using the AdBase load and show
 * flow with a MAX app-open provider. onShow stores the caller's callback and sets showState to 1
 * before the base flow later asks canShow. If the stop event comes first, the callback gets code 0
 * and the ad may play. If canShow comes first, the callback gets code 1 and the show is blocked.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration

class AppOpenVideoHandler(eventBase: Int) : AdBase(MaxAppOpenProvider(), AdManager.AD_TYPE_APP_OPEN, eventBase), EventHandler  {

    override val adManager: GuardAdManager?
        get() = null


    /**
     * With recordingScreen set, the caller gets code 1 and Success at once and nothing shows; otherwise
     * the callback waits for canShow or AdOpenAppStop.
     */
    override fun onShow(id: Int, options: ShowOptions, ctx: EventHandlerContext) {
        if (SdkState.recordingScreen.value) {
            logger.log{"callShow-${platform.adName},screen"}
            options.callBack(
                1,
                ErrorMapper.map(ResultCode.Success), ""
            )
            return
        }
        showState=1
        pendingCallback = options.callBack
        super.onShow(id, options, ctx)

    }

    /**
     * 0 means no show is pending. 1 means onShow is waiting for canShow or the stop event. 2 means
     * the stop event has already answered the caller.
     */
    private var showState : Int = 0

    /**
     * Set only in onShow and cleared as soon as it is invoked, so canShow and onAppOpenStop cannot
     * both answer the same request.
     */
    private var pendingCallback : ((Int, String, String)->Unit)? = null
    /**
     * Example: onShow sets state 1 and the stop event moves it to 2, so canShow returns true.
     * Without the stop event, canShow sees 1, answers with code 1, resets to 0 and returns false.
     */
    override fun canShow(ad: VideoAd, options: ShowOptions): Boolean {
        when(showState){
            2 ->{
                AdAnalytics.trackEvent("open_stop", ad.spec, mutableMapOf())
                return true
            }
            else ->{
                // A no-op callback replaces the caller's callback so the base flow cannot answer it a
                // second time.
                options.callBack = { _, _, _ ->
                    logger.log { "interceptOnShowPreload AppOpenAd fake callback" }
                }
                pendingCallback?.invoke(
                    1,
                    ErrorMapper.map(ResultCode.Success), ""
                )
                showState=0
                pendingCallback=null
                return false
            }
        }
    }

    /**
     * Acts only in state 1, so a stop event with no pending show, or a repeated one, does nothing.
     * The !! holds because onShow sets pendingCallback together with state 1.
     */
    private fun onAppOpenStop(id: Int, data: Any?, ctx: EventHandlerContext) {
        if(showState==1){
            pendingCallback!!.invoke(0, ErrorMapper.map(ResultCode.AdAppOpenStop), "")
            showState=2
            pendingCallback=null
        }
    }


    override val listeners: List<EventDefinition<out Any?>>
        get() = listOf()
    /**
     * Preload and show wait for the Init and AdInitialized flow events. The stop binding uses the
     * raw flow event ordinal, not an id offset by eventBase.
     */
    override val eventHandlers: List<EventRegistration<*, *>>
        get() = listOf(
            EventCallHandler(eventIdFor(VideoAdEvent.VideoPreload), ::callPreload).dependsOn(FlowEvent.Init.ordinal,FlowEvent.AdInitialized.ordinal),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformLoadError), ::onPlatformLoadError),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformLoad), ::onPlatformLoad),
            EventBinding(eventIdFor(VideoAdEvent.VideoShow), ::onShow).dependsOn(FlowEvent.Init.ordinal,FlowEvent.AdInitialized.ordinal),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformShowError), ::onPlatformShowError),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformShow), ::onPlatformShow),
            EventBinding(eventIdFor(VideoAdEvent.VideoPlatformClose), ::onPlatformClose),
            EventBinding(FlowEvent.AdOpenAppStop.ordinal, ::onAppOpenStop)
        )

}
