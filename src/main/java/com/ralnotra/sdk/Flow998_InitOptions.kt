/*
 * Immutable init options decoded from JSON text; the one-argument constructor sets both flags to
 * false.
 */
package com.ralnotra.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

@Serializable
data class Flow998_InitOptions(
    val appv: String,
    val hideSdkPrivacy: Boolean,
    val useRegion: Boolean,
) {
    constructor(appv: String) : this(appv, false, false)

    override fun toString(): String {
        return "Flow998_InitOptions(appv=${appv}, hideSdkPrivacy=${hideSdkPrivacy}, useRegion=${useRegion})"
    }

    companion object {
        @JvmStatic
        fun parse(s: String): Flow998_InitOptions? = runCatching {
            // Malformed text, missing fields or unknown keys give null instead of throwing, and a
            // JSON null literal also decodes to null.
            Json.decodeFromString(serializer().nullable, s)
        }.getOrNull()
    }
}
