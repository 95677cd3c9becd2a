/*
 * Holds a required integer from plus optional name and ext, and turns itself into a JSON element.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class Flow998_DataSocialFrom(
    val from: Int,
    val name: String? = null,
    val ext: String? = null
) : JsonConvertible {
    override fun toJsonElement() = Json.encodeToJsonElement(serializer(), this)
    /**
     * toString returns JSON text, so logging or string concatenation outputs JSON.
     */
    override fun toString() = Json.encodeToString(this)
}
