/*
 * Holds device, app, package and SDK identifiers, login types and three boolean flags, and renders
 * them as JSON with the default Json instance, either as an element tree or as text.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Flow998_DataInit(
    val os: String,              // 操作系统
    val did: String,             // 设备ID
    val appv: String,            // App Version
    val pkgv: String,            // Package version
    val sdkv: String,            // SDK Version
    val login_types: String, // login types
    val debug: Boolean,
    val screen: Boolean,
    val cki: Boolean
) : JsonConvertible {
    /**
     * Builds the tree through the generated serializer, so callers can embed it in a larger JSON
     * without reparsing a string.
     */
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)
    /**
     * Returns JSON text, not the data-class form, with keys named exactly as the properties, such
     * as login_types.
     */
    override fun toString(): String {
        return Json.encodeToString(this)
    }
}
