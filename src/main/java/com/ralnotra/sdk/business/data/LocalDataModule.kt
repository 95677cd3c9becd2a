/*
 * Stores and returns per-uid transfer text through EventBus calls. Each handler reads the uid from
 * the login SDK and answers NotReady with ret 0 when there is none; otherwise it reads or writes
 * Storage under the key built by key. Because both registrations depend on the Login event,
 * EventBus holds TransferSave and TransferLoad deliveries until Login has occurred, then runs them
 * in posting order.
 */
package com.ralnotra.sdk.business.data

import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.requireInstance
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.storage.Storage

/**
 * Keeps the game's transfer data on this device, one text per logged-in uid. Both calls wait
 * for Login.
 */
class LocalDataModule : EventHandler {
    override val eventHandlers: List<EventRegistration<*, *>>
        get() = listOf(
            EventCallHandler(FlowEvent.TransferSave.ordinal, ::callTransferSave)
                .dependsOn(FlowEvent.Login.ordinal),
            EventCallHandler(FlowEvent.TransferLoad.ordinal, ::callTransferLoad)
                .dependsOn(FlowEvent.Login.ordinal),
        )

    /** Saves [data] for the current uid, then tells UpdateManager that this user has data. */
    private fun callTransferSave(eventId: Int, data: String, context: EventHandlerContext) {
        val uid = SdkState.loginSdk.getUid()
            ?: return EventBus.respond(eventId, 0, ResultCode.NotReady.ordinal)
        Storage.requireInstance().putString(key(uid), data, true)
        // Both respond and send are queued on the EventBus worker in call order, so the caller's
        // Success callback runs before the UpdateUserStorage notification is delivered.
        EventBus.respond(eventId, 1, ResultCode.Success.ordinal)
        EventBus.send(FlowEvent.UpdateUserStorage.ordinal, uid)
    }

    /** Answers the text saved for the current uid; Fail when nothing was saved. */
    private fun callTransferLoad(eventId: Int, data: Unit, context: EventHandlerContext) {
        val uid = SdkState.loginSdk.getUid()
            ?: return EventBus.respond(eventId, 0, ResultCode.NotReady.ordinal)
        val saved = Storage.requireInstance().getString(key(uid))
            ?: return EventBus.respond(eventId, 0, ResultCode.Fail.ordinal)
        // saved goes out as the answer's data, so the caller's callback receives the stored text
        // as its third argument.
        EventBus.respond(eventId, 1, ResultCode.Success.ordinal, saved)
    }

    /**
     * Example: uid "42" gives "transfer_data_42"; because the prefix is fixed, different uids
     * always map to different keys.
     */
    private fun key(uid: String) = "transfer_data_$uid"
}
