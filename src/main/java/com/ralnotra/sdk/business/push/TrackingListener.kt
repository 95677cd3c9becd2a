/*
 * One callback per EventType, each receiving the map given to TrackingDispatcher.dispatch.
 */
package com.ralnotra.sdk.business.push

interface TrackingListener {
    fun onReg(payload: Map<TrackingKey, Any?>)
    fun onLogin(payload: Map<TrackingKey, Any?>)
    fun onAdRevenue(payload: Map<TrackingKey, Any?>)
    fun onAdClick(payload: Map<TrackingKey, Any?>)
}
