/*
 * Holds one ad's unit, load timing and, once shown, a session whose atomic fields keep the latest
 * platform event and the rewarded flag. AdBase creates the session right before showing, so the
 * session-based getters give null, false or "" until then.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.common.util.Clock
import kotlinx.atomicfu.atomic
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class VideoAd(
    private val unit: AdUnit,
    eventBase: Int,
    private val enabled: Boolean,
    val timeout: Duration = 60.0.seconds,
) : AbstractAd(eventBase) {

    /**
     * Stamped at construction; loadTimeDelta measures from it.
     */
    val startTime = Clock.now()

    override val spec: AdUnit get() = unit

    val adData: AdEvent?
        get() = sessionRef.value?.data?.value

    fun setAdData(data: AdEvent) {
        sessionRef.value?.data?.value = data
    }

    fun markRewarded() {
        sessionRef.value?.rewarded?.value = true
    }

    /**
     * Null until a session is set; until then adData is null, isRewarded is false, and the setters do
     * nothing.
     */
    val sessionRef = atomic<AdSession?>(null)

    /**
     * Each new session overwrites the name on the shared AdUnit, so the latest one wins.
     */
    inner class AdSession(pname: String) {
        val createdAt = Clock.now()

        val data = atomic<AdEvent?>(null)

        init {
            // Runs when the session is created, so the unit's name changes just as the ad is about
            // to show.
            spec.setName(pname)
        }

        val rewarded = atomic(false)
    }

    /**
     * Empty when no session exists.
     */
    val elapsedMillis: String
        get() = sessionRef.value?.let { session ->
            (System.currentTimeMillis() - session.createdAt).toString()
        } ?: ""

    val isEnabled get() = enabled

    /**
     * Empty when state holds no value.
     */
    val loadTimeDelta: String
        get() = stateRef.value?.let { (timeLoaded, _) ->
            (timeLoaded - startTime).toString()
        } ?: ""

    /**
     * False until a session exists and markRewarded has run on it.
     */
    val isRewarded get() = sessionRef.value?.rewarded?.value ?: false
}
