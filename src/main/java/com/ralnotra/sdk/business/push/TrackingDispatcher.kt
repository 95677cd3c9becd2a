/*
 * Fans each EventType out to the matching callback on every listener from TrackingHub, passing the
 * same payload map to each.
 */
package com.ralnotra.sdk.business.push

object TrackingDispatcher {

    /**
     * Captured once, when the object is first initialized.
     */
    private val listeners = TrackingHub.listeners()

    fun dispatch(event: EventType, map: Map<TrackingKey, Any?>) {
        when (event) {
            EventType.Reg -> listeners.forEach { it.onReg(map) }
            EventType.Login -> listeners.forEach { it.onLogin(map) }
            EventType.AdRevenue -> listeners.forEach { it.onAdRevenue(map) }
            EventType.AdClick -> listeners.forEach { it.onAdClick(map) }
        }
    }
}
