/*
 * Bridges the SDK's tracking callbacks to the AppsFlyer library. A shared instance initializes
 * AppsFlyer and registers a conversion listener. That listener's outcome is published on the
 * EventBus under an event id the caller supplies. Registration, login, ad click and ad revenue
 * callbacks are forwarded as AppsFlyer events. Every AppsFlyer call is wrapped so exceptions are
 * reported through ErrorReporter rather than thrown, and initialize and setConversionListener need
 * an activity available from ActivityHolder.
 */
package com.ralnotra.sdk.business.analytics

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.ralnotra.sdk.business.MetaDataFlags
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.push.TrackingKey
import com.ralnotra.sdk.business.push.TrackingListener
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.Logger

class AppsFlyerTracker : TrackingListener {
    companion object {
        val instance = AppsFlyerTracker()
        private val logger = Logger(AppsFlyerTracker::class)
    }

    fun initialize() {
        runInstance {
            // Preinstall attribution is applied only when a store channel is configured, and it is
            // set before init and start run.
            if (MetaDataFlags.storeChannel.isNotEmpty()) {
                setOutOfStore("chuanyin")
                setPreinstallAttribution("shalltry_int", MetaDataFlags.storeChannel, "store")
            }
            // If either activity lookup is null, the force-unwrap throws inside runInstance. The
            // error is reported, and init or start is skipped for that call.
            init(SdkState.appConfig.afDevKey, null, ActivityHolder.currentActivity()!!)
            start(ActivityHolder.activity!!)
        }
    }

    /**
     * Runs [fn] on the AppsFlyer instance; any error is reported and returned, null on success.
     */
    inline fun runInstance(fn: AppsFlyerLib.() -> Unit): Throwable? {
        // Stays null when fn completes, so callers can use ?.let to react only to failure.
        var error: Throwable? = null
        try {
            AppsFlyerLib.getInstance().fn()
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            error = e
        }
        return error
    }

    fun setConversionListener(eventId: Int) {
        runInstance {
            registerConversionListener(
                ActivityHolder.currentActivity()!!,
                ConversionListener(eventId)
            )
        }?.let {
            // Runs only when registration threw. Publishing null means subscribers to eventId
            // still receive a result, the same as in onConversionDataFail.
            EventBus.publish(eventId, null)
        }
    }

    private class ConversionListener(private val eventId: Int) : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(map: MutableMap<String, Any>?) {
            logger.log(msg = "onConversionDataSuccess") { "setAfConversionListen success map:$map" }
            // A null map is published as null; otherwise an immutable copy is sent.
            EventBus.publish(eventId, map?.toMap())
        }

        override fun onConversionDataFail(message: String?) {
            // A null message is reported as an empty string.
            ErrorReporter.report(ErrorInfo("onConversionDataFail", message ?: ""))
            EventBus.publish(eventId, null)
        }

        /**
         * Only logged; nothing is published for app-open attribution or its failure.
         */
        override fun onAppOpenAttribution(map: MutableMap<String, String>?) {
            logger.log(msg = "onAppOpenAttribution") { "onAppOpenAttribution map:$map" }
        }

        override fun onAttributionFailure(message: String?) {
            logger.log(msg = "onAttributionFailure") { "onAttributionFailure msg:$message" }
        }
    }

    override fun onReg(map: Map<TrackingKey, Any?>) {
        try {
            // Keys missing from map become null values in the event parameters.
            AppsFlyerLib.getInstance().logEvent(
                ActivityHolder.currentActivity(), "af_complete_registration", mapOf(
                    "af_param_1" to (map[TrackingKey.UserMethod]),
                    "af_customer_user_id" to (map[TrackingKey.UserId])
                )
            )
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    override fun onLogin(map: Map<TrackingKey, Any?>) {
        try {
            AppsFlyerLib.getInstance().logEvent(
                ActivityHolder.currentActivity(), "af_login", mapOf(
                    "af_param_1" to (map[TrackingKey.UserMethod]),
                    "af_customer_user_id" to (map[TrackingKey.UserId])
                )
            )
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }



    override fun onAdClick(map: Map<TrackingKey, Any?>) {
        try {
            AppsFlyerLib.getInstance().logEvent(
                ActivityHolder.currentActivity(), "af_ad_click", mapOf(
                    "af_adrev_ad_type" to (map[TrackingKey.AdFormat])
                )
            )
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    override fun onAdRevenue(map: Map<TrackingKey, Any?>) {
        try {
            // The cast throws if Value is missing or is not a Double, for example an Int 1. The
            // catch then reports it and no af_ad_view event is logged.
            val value = map[TrackingKey.Value] as Double
            AppsFlyerLib.getInstance().logEvent(
                ActivityHolder.currentActivity(), "af_ad_view", mapOf(
                    "af_currency" to (map[TrackingKey.Currency]),
                    "af_revenue" to value,
                    "placement" to (map[TrackingKey.AdPlacement]),
                    "af_adrev_ad_type" to (map[TrackingKey.AdFormat])
                )
            )
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }
}
