/*
 * A serializable record of a display name, photo URL, score, country and current flag, rendered as
 * JSON both as an element and as its string form; the companion turns a list of them into one JSON
 * array string.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.JsonConvertible
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Flow998_DataLbQuery(
    val displayName: String,
    val photoUrl: String,
    val score: Int,
    val country: String,
    val current: Boolean
) : JsonConvertible {

    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    override fun toString(): String = Json.encodeToString(serializer(), this)

    companion object {
        @JvmStatic fun encode(list: List<Flow998_DataLbQuery>): String = JsonUtil.toJsonArray(list).toString()
    }

    override fun hashCode(): Int {
        var result = displayName.hashCode()
        result = 31 * result + photoUrl.hashCode()
        result = 31 * result + score
        result = 31 * result + country.hashCode()
        // The Boolean maps to 1 or 0, so hashes stay consistent with the generated equals over
        // these same five fields.
        result = 31 * result + (if (current) 1 else 0)
        return result
    }
}
