/*
 * Registers no event handlers: its eventHandlers getter always returns an empty list, so
 * EventBus.register adds nothing for this module.
 */
package com.ralnotra.sdk.business.data

import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventRegistration

/**
 * The server-side data module. No call reaches it (DataURL and DataRead are never posted), so it
 * registers nothing; transfer data is served by [LocalDataModule].
 */
class DataModule : EventHandler {
    override val eventHandlers: List<EventRegistration<*, *>>
        get() = emptyList()
}
