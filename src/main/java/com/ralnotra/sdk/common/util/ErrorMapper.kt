/*
 * Wraps errors as an ErrorInfo that keeps the original throwable as its cause. It also parses JSON
 * text into an object. parseJsonObject catches every exception, so malformed text comes back as
 * null, and so does valid JSON that is an array or a scalar.
 */
package com.ralnotra.sdk.common.util

import com.ralnotra.sdk.common.ErrorInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Wrapping of errors under a label, and JSON parsing that yields null instead of throwing. */
object ErrorMapper {
    /** An ErrorInfo named label, with t's message, caused by t. */
    fun map(t: Throwable, label: String): ErrorInfo = ErrorInfo(label, t.message ?: t.toString(), t)

    /** The JSON object s holds; null when s is not a JSON object. */
    fun parseJsonObject(s: String): JsonObject? = try {
        Json.parseToJsonElement(s) as? JsonObject
    } catch (e: Exception) {
        null
    }
}
