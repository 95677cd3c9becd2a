/*
 * Query options read from JSON text by parse, where an unrecognised type or a non-positive size
 * logs a warning and gives null.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.ErrorMapper
import com.ralnotra.sdk.common.util.JsonUtil
import io.github.aakira.napier.Napier

data class Flow998_LbQueryInitOptions(
    val size: Int,
    val type: Type = Type.global,
    val numOfBeforeUser: Int = -1,
) {
    enum class Type { global }

    override fun toString(): String {
        return "Flow998_LbQueryInitOptions(size=${size}, type=${type}, numOfBeforeUser=${numOfBeforeUser})"
    }

    companion object {
        fun parse(s: String): Flow998_LbQueryInitOptions? {
            val json = ErrorMapper.parseJsonObject(s) ?: return null

            val type = try {
                // A missing type key falls back to the empty string, which valueOf rejects, so
                // type is in effect required and only "global" passes.
                Type.valueOf(JsonUtil.getString(json, "type", ""))
            } catch (err: Throwable) {
                Napier.w(err) { "LbQueryInitOptions::parse type fail - $s" }
                return null
            }
            val size = JsonUtil.getLong(json, "size", 0L)
            // Zero, a negative value or a missing key (default 0) rejects the options.
            if (size <= 0L) {
                Napier.w { "LbQueryInitOptions::parse size fail - $s" }
                return null
            }
            // A missing key gives -1, the same as the constructor default.
            val numOfBeforeUser = JsonUtil.getLong(json, "numOfBeforeUser", -1L).toInt()

            return Flow998_LbQueryInitOptions(size.toInt(), type, numOfBeforeUser)
        }
    }
}
