/*
 * Keeps a pool of preloaded fallback video ads, one slot per configured platform, and hands them
 * to callers waiting on an event id. preloadOptions starts the loads, and results come back over
 * the event bus into onPlatformLoad. There a loaded ad is either parked in pendingAds or posted
 * straight to the oldest waiting event id. waitForAd answers at once with an ad or null, or queues
 * the id until a load arrives or its timeout fires. Failed loads retry after 5 seconds, and
 * closing an ad reloads its platform.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.executor.TaskExecutor
import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class GuardAdManager(private val adType: String, options: List<Option>) :
    EventHandler, Cleanable {

    /**
     * Event id under which this manager receives platform events; every GuardVideoAd is built with
     * it, so platform results are routed back to onPlatformLoad.
     */
    private val handlerId = AdManager.allocateUnionBase()
    /**
     * Keyed by platform name in insertion order, so the first option loads first; a repeated name
     * replaces the value but keeps the earlier position.
     */
    private val options = LinkedHashMap<String, Option>(options.size)
    private val preferredPlatform: String?
    private val pendingAds = LinkedHashMap<String, GuardVideoAd>()
    /**
     * Consecutive load failures per platform, cleared on the next successful load.
     */
    private val failureCounts: MutableMap<String, Int> = mutableMapOf()
    /**
     * Event ids still waiting for an ad, oldest first; a new load serves the oldest.
     */
    private val pendingEventIds = LinkedHashSet<Int>()

    override val eventHandlers
        get() = listOf<EventRegistration<*, *>>(
            // 广告平台Loaded事件
            EventBinding(
                handlerId,
                ::onPlatformLoad
            )
        )
    override val listeners
        get() = emptyList<EventDefinition<*>>()

    init {
        EventBus.register(this)
        AdManager.cleanables.add(this)
        options.forEach { entry ->
            this.options[entry.platform.platformName] = entry
        }
        preferredPlatform = options.firstOrNull()?.platform?.platformName
    }

    override fun release() {
        // Parked ads failing isValid(true) trigger a reload; the stale entry stays until a new
        // load is parked under the same key.
        pendingAds.entries.forEach { entry ->
            if (!entry.value.isValid(true)) {
                preloadKey(entry.key)
            }
        }
    }

    val hasReadyPlatform: Boolean
        get() {
            // The skip flag reports no ad ready, whatever the platforms' state.
            if (SdkState.adGuardSkip.value) {
                return false
            }
            options.entries.forEach { entry ->
                if (entry.value.platform.isLoaded) {
                    return true
                }
            }
            return false
        }

    fun preloadOptions() {
        // Index 0 loads now; index i waits (i+1)*3 seconds, e.g. index 1 at 6 s and index 2 at 9
        // s.
        options.entries.forEachIndexed { index, entry ->
            if (index == 0) {
                Napier.d(tag = GuardAdManager::class.simpleName) { "preload-${entry.key}" }
                loadOption(entry.key, entry.value)
            } else {
                // stagger the remaining platforms 3 seconds apart
                TaskExecutor.schedule(((index + 1) * 3).toDuration(DurationUnit.SECONDS)) {
                    Napier.d(tag = GuardAdManager::class.simpleName) { "preload-${entry.key}" }
                    loadOption(entry.key, entry.value)
                }
            }
        }
        AdManager.scheduleFlush()
    }

    private fun preloadKey(key: String) {
        options[key]?.let { loadOption(key, it) }
    }

    private fun loadOption(key: String, option: Option) {
        option.platform.loadAd(
            GuardVideoAd(
                handlerId,
                option.expires,
                key,
                adType
            )
        )
    }

    private fun onPlatformLoad(
        id: Int,
        data: Triple<VideoAdEvent, GuardVideoAd, Any?>,
        context: EventHandlerContext
    ) {
        val (event, gad, payload) = data
        val platformName = gad.platformName
        when (event) {
            VideoAdEvent.VideoPlatformLoadError -> {
                // Platform names come from ads built by loadOption, so the key is expected to
                // exist.
                val option = options[platformName]!!
                val count = (failureCounts[platformName] ?: 0) + 1
                failureCounts[platformName] = count
                // only report every 50th consecutive failure
                if (count % 50 == 1) {
                    // A load error carries its Throwable as the payload; any other payload makes
                    // this cast throw.
                    payload as Throwable
                    Napier.e(payload, tag = "GuardVideoHandler") {
                        "load guard ad fail,platform-${platformName},adType-${gad.adType}"
                    }
                    gad.reportLoadError(payload, count, option.platform.adName)
                }
                // Retries whether or not this failure was reported.
                TaskExecutor.schedule(5.0.toDuration(DurationUnit.SECONDS)) {
                    loadOption(platformName, option)
                }
            }

            VideoAdEvent.VideoPlatformLoad -> {
                failureCounts.remove(platformName)
                gad.setPayload(payload!!)
                val tmpId = pendingEventIds.firstOrNull()
                Napier.i(tag = GuardAdManager::class.simpleName) {
                    "load guard ad succ,platform-${platformName},adType-${gad.adType},tmpEvent-${tmpId}"
                }
                if (tmpId == null) {
                    // Overwrites any ad already parked for this platform.
                    pendingAds[platformName] = gad
                } else {
                    pendingEventIds.remove(tmpId)
                    EventBus.post(tmpId, gad, true)
                }
            }

            VideoAdEvent.VideoPlatformClose -> {
                val vad = gad.currentVad.value
                vad?.dispatchEvent(event, payload)
                // Reload is posted after the close has been dispatched to the showing ad.
                TaskExecutor.post {
                    preloadKey(platformName)
                }
            }

            else -> {}
        }
    }

    fun waitForAd(timeoutMs: Long, eventId: Int) {
        if (!hasReadyPlatform) {
            EventBus.post(eventId, null, true)
            return
        }
        // The preferred platform's parked ad is used without a validity check; otherwise the first
        // valid parked ad is used.
        var gad = preferredPlatform?.let { pendingAds[it] }
        if (gad == null) {
            gad = pendingAds.values.firstOrNull { it.isValid() }
            if (gad == null) {
                // A non-positive timeout answers null at once instead of waiting.
                if (timeoutMs <= 0) {
                    EventBus.post(eventId, null, true)
                } else {
                    pendingEventIds.add(eventId)
                    TaskExecutor.schedule(timeoutMs.toDuration(DurationUnit.MILLISECONDS)) {
                        // remove returns false if a load already served this id, so only one
                        // answer is posted.
                        if (pendingEventIds.remove(eventId)) {
                            EventBus.post(eventId, null, true)
                        }
                    }
                }
                return
            }
        }
        // Removing the ad hands it to the caller; this platform reloads only after a close or
        // release.
        pendingAds.remove(gad.platformName)
        EventBus.post(eventId, gad, true)
    }

    fun onAdTaken(gad: GuardVideoAd, vad: AbstractAd) {
        gad.attachVad(vad)
        AdAnalytics.trackEvent("stuff", vad.spec, mutableMapOf("gunion" to gad.platformName))
        Napier.i(tag = GuardAdManager::class.simpleName) {
            "take guard ad,platform-${gad.platformName},adType-${gad.adType}"
        }
    }

    fun showAd(vad: AbstractAd, gad: GuardVideoAd) {
        val option = options[gad.platformName]
        // An ad from an unconfigured platform fails through the ad's own event instead of an
        // exception.
        if (option == null) {
            vad.dispatchEvent(
                VideoAdEvent.VideoPlatformShowError,
                Exception("Guard not support platform-${gad.platformName}")
            )
            return
        }
        option.platform.showAd(gad)
    }

    data class Option(
        val platform: AdPlatform,
        val expires: Int
    )
}
