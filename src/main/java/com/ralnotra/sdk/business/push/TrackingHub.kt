/*
 * Builds a new one-element listener list holding AppsFlyerTracker.instance on every call, and
 * writes report JSON to the debug log under the tag TrackingHub.
 */
package com.ralnotra.sdk.business.push

import com.ralnotra.sdk.business.analytics.AppsFlyerTracker
import io.github.aakira.napier.Napier

/**
 * The tracking listeners that TrackingDispatcher fans out to, and the sink for app events.
 */
internal object TrackingHub {
    fun listeners(): List<TrackingListener> = listOf(AppsFlyerTracker.instance)

    /** App events already go to the app log; here they are only logged. */
    fun report(json: String) {
        Napier.d(tag = "TrackingHub") { json }
    }
}
