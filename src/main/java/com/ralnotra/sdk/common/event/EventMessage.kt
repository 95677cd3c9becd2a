package com.ralnotra.sdk.common.event

/** A call packed in one object; posting it equals `post(eventId, data, callback)`. */
class EventMessage<T>(
    val eventId: Int,
    val data: Any?,
    val callback: (Int, String?, T) -> Unit,
)
