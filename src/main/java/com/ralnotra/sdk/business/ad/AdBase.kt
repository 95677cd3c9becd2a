/*
 * Drives one full-screen ad type through load, show and close on the event bus. A show request
 * uses the loaded primary ad, or is parked in waitingShow while a load runs; the load result then
 * shows it or hands it to the guard manager. The options of each shown ad sit in showingAds under
 * its slotId until close answers 1, or until a show error falls back to a guard ad or answers 0.
 * current, loading and waitingShow are plain fields with no locking.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.logger.Logger

/**
 * Base of the full-screen ad handlers (rewarded, interstitial, app-open). It loads through the
 * primary platform, shows the loaded ad, falls back to the guard ad when the primary one cannot be
 * loaded or shown, and answers the caller. It loads with platform.loadAd and shows with
 * platform.showAd.
 */
abstract class AdBase(platform: AdPlatform, private val adType: String, private val eventBase: Int) : Cleanable {

    /**
     * Payload of the preload events.
     */
    class ShowStatus(flag: Boolean)

    /**
     * Payload of the show events; callBack gets (ret, msg, data).
     */
    class ShowOptions(
        val pname: String,
        var callBack: (Int, String, String) -> Unit,
        showFlag: Boolean = false,
    )

    val platform: AdPlatform = platform

    val logger = Logger(this::class)

    /**
     * Guard ads to fall back on; null when there is none.
     */
    abstract val adManager: GuardAdManager?

    /**
     * Show options of the ads on screen, keyed by the ad's slotId.
     */
    val showingAds = mutableMapOf<String, ShowOptions>()

    /**
     * The primary ad that is loading or loaded; null when there is none.
     */
    private var current: VideoAd? = null
    /**
     * Set from load until onPlatformLoad or onPlatformLoadError, so one load runs at a time.
     */
    private var loading = false

    /**
     * A show that waits for the primary load.
     */
    private var waitingShow: ShowOptions? = null

    /**
     * Event ids are offsets from eventBase; e.g. with eventBase 100, the event of ordinal 2 gets
     * 102.
     */
    fun eventIdFor(e: VideoAdEvent): Int = e.ordinal + eventBase

    /**
     * Without the JvmName, this extension and the member above would both compile to
     * eventIdFor(VideoAdEvent) and clash.
     */
    @JvmName("eventIdOf")
    fun VideoAdEvent.eventIdFor(): Int = eventIdFor(this)

    private fun newAd() = VideoAd(AdUnit(platform.platformName, adType, platform.adName), eventBase, true)

    private fun load() {
        // A running load is not restarted; its result serves whoever is waiting.
        if (loading) return
        loading = true
        val vad = newAd()
        current = vad
        platform.loadAd(vad)
    }

    private fun fail(options: ShowOptions) {
        options.callBack(0, ErrorMapper.map(ResultCode.Fail), "")
    }

    /**
     * Answered at once when an ad is loaded, otherwise when the load ends; data is the unit id.
     */
    fun callPreload(id: Int, status: ShowStatus, ctx: EventHandlerContext) {
        val vad = current
        // Answers success at once only when no load runs and the loaded ad is still valid;
        // otherwise the answer comes through the VideoPreload event once the load ends.
        if (!loading && vad != null && vad.isValid()) {
            EventBus.post(id, 1, ResultCode.Success.ordinal, platform.adName)
            return
        }
        load()
    }

    fun onPlatformLoad(id: Int, data: Pair<VideoAd, Any>, ctx: EventHandlerContext) {
        val vad = data.first
        vad.setPayload(data.second)
        loading = false
        current = vad
        EventBus.post(eventIdFor(VideoAdEvent.VideoPreload), 1, ResultCode.Success.ordinal, platform.adName)
        // A show parked during the load is served by the ad just loaded.
        waitingShow?.let {
            waitingShow = null
            show(vad, it)
        }
    }

    fun onPlatformLoadError(id: Int, data: Pair<VideoAd, Throwable>, ctx: EventHandlerContext) {
        logger.log { "load error-${platform.adName},${data.second.message}" }
        loading = false
        current = null
        EventBus.post(eventIdFor(VideoAdEvent.VideoPreload), 0, ResultCode.Fail.ordinal)
        waitingShow?.let {
            waitingShow = null
            showGuard(it)
        }
    }

    /**
     * Shows the loaded primary ad; without one it loads first and shows when the load ends.
     */
    open fun onShow(id: Int, options: ShowOptions, ctx: EventHandlerContext) {
        val vad = current
        if (!loading && vad != null && vad.isValid()) {
            show(vad, options)
            return
        }
        // A newer show replaces the parked one, whose caller gets 0 at once, so at most one show
        // waits.
        waitingShow?.let { fail(it) }
        waitingShow = options
        load()
    }

    /**
     * Asked just before an ad is shown; false skips the show (the override answers its caller).
     */
    open fun canShow(ad: VideoAd, options: ShowOptions): Boolean = true

    private fun show(vad: VideoAd, options: ShowOptions) {
        // When canShow refuses, current stays set, so the ad remains for a later show.
        if (!canShow(vad, options)) return
        // Cleared before showing, so each loaded ad is shown once and the next show loads anew.
        current = null
        vad.sessionRef.value = vad.AdSession(options.pname)
        showingAds[vad.slotId] = options
        platform.showAd(vad)
    }

    /**
     * Takes a guard ad (waiting up to the ad's timeout) and shows it; the caller fails without one.
     */
    private fun showGuard(options: ShowOptions) {
        val guard = adManager
        if (guard == null) {
            fail(options)
            return
        }
        val vad = newAd()
        // The handler gets the guard ad, or null when none came within the wait.
        val waitId = EventBus.register<GuardVideoAd?> { _, gad, _ ->
            if (gad == null) {
                fail(options)
            } else if (canShow(vad, options)) {
                vad.sessionRef.value = vad.AdSession(options.pname)
                showingAds[vad.slotId] = options
                guard.onAdTaken(gad, vad)
                guard.showAd(vad, gad)
            }
        }
        // With the default timeout of 60 s this waits up to 60000 ms.
        guard.waitForAd(vad.timeout.inWholeMilliseconds, waitId)
    }

    /**
     * A primary ad that fails to show falls back to the guard; a guard ad that fails answers 0.
     */
    fun onPlatformShowError(id: Int, data: Pair<VideoAd, Throwable>, ctx: EventHandlerContext) {
        logger.log { "show error-${platform.adName},${data.second.message}" }
        // Unknown slotIds, e.g. of an ad already closed, are ignored.
        val options = showingAds.remove(data.first.slotId) ?: return
        // A GuardVideoAd payload marks a guard ad, which gets no second fallback.
        if (data.first.payload is GuardVideoAd) fail(options) else showGuard(options)
    }

    fun onPlatformShow(id: Int, data: Pair<VideoAd, AdEvent>, ctx: EventHandlerContext) {
        data.first.setAdData(data.second)
    }

    /**
     * The caller gets 1 when the ad closes.
     */
    open fun onPlatformClose(eventId: Int, ad: VideoAd, context: EventHandlerContext) {
        // Removing the options answers each caller once, even if close arrives twice; the event is
        // consumed either way.
        showingAds.remove(ad.slotId)?.callBack?.invoke(1, ErrorMapper.map(ResultCode.Success), "")
        context.bus.consume(eventId)
    }

    /**
     * Reloads a loaded primary ad that has expired.
     */
    override fun release() {
        val vad = current ?: return
        // Only checked while no load runs; an expired ad is dropped and a fresh load starts.
        if (!loading && !vad.isValid(true)) {
            current = null
            load()
        }
    }
}
