package com.ralnotra.sdk.common.event

/**
 * A group of registrations handed to [EventBus.register]. The bus reads [eventHandlers] once, when
 * the handler is registered.
 */
interface EventHandler {
    /** The events this handler describes. Every handler in the SDK returns an empty list. */
    val listeners: List<EventDefinition<*>> get() = emptyList()

    /** The registrations that bind event ids to this handler's functions. */
    val eventHandlers: List<EventRegistration<*, *>>
}
