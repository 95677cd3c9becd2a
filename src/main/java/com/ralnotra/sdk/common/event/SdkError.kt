package com.ralnotra.sdk.common.event

/** An error delivered as event data; [code] is a ResultCode ordinal. */
class SdkError(code: Int, message: String? = null) : Exception(message)
