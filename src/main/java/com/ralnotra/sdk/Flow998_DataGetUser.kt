/*
 * Holds a user's profile fields, with region and country nullable, and turns itself into JSON
 * through the default kotlinx Json instance, both as an element and as its toString text.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
data class Flow998_DataGetUser (
    val uid: String,
    val displayName: String,
    /**
     * 头像地址
     */
    val photoUrl: String,
    /**
     * 地区
     */
    val region: String?,
    /**
     * 国家
     */
    val country: String?,
    /**
     * 是否已有数据
     */
    val hasData:Boolean
) : JsonConvertible {
    override fun toJsonElement(): JsonElement {
        return kotlinx.serialization.json.Json.encodeToJsonElement(this)
    }

    /**
     * A null region or country is written as JSON null, since the default Json keeps explicit
     * nulls.
     */
    override fun toString(): String {
        return kotlinx.serialization.json.Json.encodeToString(this)
    }



}
