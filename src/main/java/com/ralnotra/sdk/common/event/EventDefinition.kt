package com.ralnotra.sdk.common.event

/**
 * Describes an event a handler knows of; only used as the element type of
 * [EventHandler.listeners].
 */
class EventDefinition<T>
