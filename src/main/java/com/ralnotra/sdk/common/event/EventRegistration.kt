/*
 * Event registrations bind an event id to a typed handler, optionally gated by other ids that must
 * already have occurred. The bus reads dependencies and fills and drains held on its worker. It
 * then calls invoke to run the handler, and calls onHook around answered calls. The builder
 * methods return the same object, so dependencies can be chained in one expression, as in
 * EventBinding(7, f).dependsOn(1, 2).
 */
package com.ralnotra.sdk.common.event

/**
 * Binds one event id to a handler function `(id, data, context)`. [T] is the data type, [R] the
 * result type a caller of the event gets (not read by the bus).
 *
 * A registration with dependencies runs only while every dependency id has occurred (see
 * [EventBus.hasEvent]); deliveries that arrive earlier are held in order and run once the
 * dependencies are met.
 */
abstract class EventRegistration<T, R>(
    val id: Int,
    private val handler: (Int, T, EventHandlerContext) -> Unit,
) {
    /**
     * Insertion-ordered and without duplicates, so dependsOn(1, 1, 2) stores 1 and 2 once each.
     */
    internal val dependencies = LinkedHashSet<Int>()

    /** Deliveries waiting for the dependencies; only touched on the bus worker. */
    internal val held = ArrayDeque<EventBus.Delivery>()

    /**
     * Adds to the existing set rather than replacing it, and returns this for chaining.
     */
    fun dependsOn(vararg ids: Int): EventRegistration<T, R> {
        ids.forEach { dependencies.add(it) }
        return this
    }

    /**
     * An alias of dependsOn.
     */
    fun withIds(vararg ids: Int): EventRegistration<T, R> = dependsOn(*ids)

    /**
     * An alias of dependsOn.
     */
    fun withDependencies(vararg ids: Int): EventRegistration<T, R> = dependsOn(*ids)

    /** Called when a call to [id] starts ([HookedEventHandler.BEGIN]) and when it is answered. */
    internal open fun onHook(type: Int) {}

    /**
     * The cast to the erased T is not checked here, so data of the wrong type fails only where the
     * handler uses it as T.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun invoke(data: Any?, context: EventHandlerContext) = handler(id, data as T, context)
}

/** A plain handler for an event id. */
open class EventBinding<T>(
    eventId: Int,
    handler: (Int, T, EventHandlerContext) -> Unit,
) : EventRegistration<T, Any?>(eventId, handler)

/** A handler for an event that callers post with a result callback (answered through the bus). */
open class EventCallHandler<T>(
    id: Int,
    handleEvent: (Int, T, EventHandlerContext) -> Unit,
) : EventRegistration<T, Any?>(id, handleEvent)

/**
 * A call handler with a hook: the bus calls `hook(BEGIN)` right before the handler runs and
 * `hook(END)` when the event is answered.
 */
class HookedEventHandler<T>(
    id: Int,
    handler: (Int, T, EventHandlerContext) -> Unit,
    private val hook: (type: Int) -> Unit,
) : EventCallHandler<T>(id, handler) {
    /**
     * Forwards every hook type, BEGIN or END, to the hook supplied at construction.
     */
    override fun onHook(type: Int) = hook(type)

    /**
     * The values passed to onHook: BEGIN before the handler runs, END once the call is answered.
     */
    companion object {
        const val BEGIN = 1
        const val END = 0
    }
}
