/*
 * A context object passed to event callbacks, whose methods all forward to the EventBus singleton.
 * It therefore holds no state of its own, and one instance serves any handler.
 */
package com.ralnotra.sdk.common.event

/**
 * The third argument of every handler and registered callback. [bus], [callbacks], [registry] and
 * [registration] are the same object, reached under the names the handlers use.
 */
class EventHandlerContext internal constructor() {
    /**
     * All four aliases return this same instance, so handlers can write calls such as
     * context.bus.register.
     */
    val bus: EventHandlerContext get() = this
    val callbacks: EventHandlerContext get() = this
    val registry: EventHandlerContext get() = this
    val registration: EventHandlerContext get() = this

    /** Same as [EventBus.register]. */
    fun <T> register(limit: Int = 1, callback: (Int, T, EventHandlerContext) -> Unit): Int =
        EventBus.register(limit, callback)

    /**
     * Forwards to the bus, which drops the registration with this id.
     */
    fun removeListener(id: Int) = EventBus.removeListener(id)

    /** Drops every held or retained delivery of [id]; the registrations stay. */
    fun consume(id: Int) = EventBus.consume(id)
}
