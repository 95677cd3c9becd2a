/*
 * Names the four tracking events that TrackingDispatcher maps to TrackingListener callbacks.
 */
package com.ralnotra.sdk.business.push

enum class EventType {
    Reg,
    Login,
    AdRevenue,
    AdClick
}
