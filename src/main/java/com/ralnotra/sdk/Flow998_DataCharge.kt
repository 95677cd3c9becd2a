/*
 * Serializable charge record whose JSON keys match the property names as written, including the
 * snake_case ones. toJsonElement and toString both encode through the generated serializer, so
 * toString returns JSON text instead of the data-class default.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Flow998_DataCharge(
    val orderSn: String,
    val consume_ext: String,
    val productId: String,
    val productType: Int,
    val is_effect: Boolean,
    val expires: Long
): JsonConvertible {
    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String {
        return Json.encodeToString(serializer(), this)
    }
}
