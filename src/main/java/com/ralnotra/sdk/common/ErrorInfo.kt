package com.ralnotra.sdk.common

/**
 * An SDK error: name is a short key such as "db_onUpgrade", message the detail.
 */
class ErrorInfo(val name: String, detail: String = "", cause: Throwable? = null) :
    Exception(if (detail.isEmpty()) name else "$name: $detail", cause)
