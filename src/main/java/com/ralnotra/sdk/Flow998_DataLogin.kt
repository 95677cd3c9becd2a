/*
 * A serializable login result carrying identifiers, profile name and photo, and a data flag, with
 * optional country and region set after construction; it renders itself as JSON.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Flow998_DataLogin(
    val uid: String,
    val sid: String,
    val displayName: String,
    val photoUrl: String,
    val hasData: Boolean
) : JsonConvertible {

    /**
     * Declared in the body, so equals, copy and hashCode ignore it, while the serializer still
     * writes it once it is non-null.
     */
    var country: String? = null

    var region: String? = null

    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    override fun toString(): String = Json.encodeToString(serializer(), this)

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + sid.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + photoUrl.hashCode()
        result = 31 * result + (if (hasData) 1 else 0)
        return result
    }
}
