/*
 * Reports ad events along two paths. trackEvent sends each event to the SDK event reporter under
 * the ad path. Revenue and click events also go to TrackingDispatcher with typed keys. trackEvent
 * changes the caller's map in place, adding ad type, id and current time before sending.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.push.EventType
import com.ralnotra.sdk.business.push.TrackingDispatcher
import com.ralnotra.sdk.business.push.TrackingKey
import com.ralnotra.sdk.common.util.RevenueFormatter

object AdAnalytics {

     /**
      * Maps ad type codes to format names for the AdFormat key. Any code not listed becomes an
      * empty string at the call sites.
      */
     val adTypeNames = mapOf(
        "1" to "app_open",
        "3" to "interstitial",
        "6" to "rewarded_video",
        "4" to "banner",
    )

    fun trackEvent(
        event: String,
        ad: AdUnitInfo,
        data: MutableMap<String, String>,
    ) {
        // Overwrites any adtype, id or c_time entries the caller already placed in data.
        data["adtype"] = ad.adType
        data["id"] = ad.id
        data["c_time"] = System.currentTimeMillis().toString()
        SdkState.eventReporter.logSdk(
            "/flowsdk/ad",
            mapOf(
                "union" to AdManager.platformCode(ad.platform),
                "code" to ad.unionId,
                "event" to event,
                "data" to data,
            )
        )
    }

    fun trackRevenue(
        ad: AdUnitInfo,
        data: AdEvent,
    ) {
        val revenue: Double? = data.revenue
        trackEvent(
            "revenue",
            ad,
            mutableMapOf(
                "pname" to ad.name,
                "runion" to data.sourceKey,
                "rcode" to data.placement,
                "recpm" to (revenue?.let { v -> RevenueFormatter.format(v * 1000, 4) } ?: ""),
                "precision" to (data.precision ?: ""),
                "currency" to data.currency,
            )
        )
        TrackingDispatcher.dispatch(
            EventType.AdRevenue, mapOf(
                TrackingKey.AdPlatform to ad.platform,
                TrackingKey.AdSource to data.network,
                TrackingKey.AdFormat to (adTypeNames[ad.adType] ?: ""),
                TrackingKey.AdUnitName to ad.unionId,
                TrackingKey.AdPrecision to (data.precision ?: ""),
                TrackingKey.AdPlacement to data.placement,
                TrackingKey.Value to (revenue ?: 0.0),
                TrackingKey.Currency to data.currency
            )
        )
    }

    fun trackClick(
        ad: AdUnitInfo,
        data: AdEvent,
    ) {
        trackEvent(
            "click",
            ad,
            mutableMapOf(
                "pname" to ad.name,
                "runion" to data.sourceKey,
                "rcode" to data.placement,
            )
        )
        // The click dispatch carries only platform, format and unit name, with no source,
        // precision, placement or value.
        TrackingDispatcher.dispatch(
            EventType.AdClick, mapOf(
                TrackingKey.AdPlatform to ad.platform,
                TrackingKey.AdFormat to (adTypeNames[ad.adType] ?: ""),
                TrackingKey.AdUnitName to ad.unionId
            )
        )
    }
}
