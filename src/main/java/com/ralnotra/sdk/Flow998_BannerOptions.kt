/*
 * Parses banner display settings (name, optional color, position) from a JSON array and builds
 * immutable option objects through a builder. The private constructor makes Builder the only way
 * to create instances. parse() creates one Builder per JSON object, applies color and position,
 * and collects the results. Failures are mapped and reported instead of being thrown.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.util.ErrorMapper
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class Flow998_BannerOptions private constructor(pname: String, unionId: String, color: Int?, position: Position) {
    val pname: String
    val color: Int?
    val position: Position
    /**
     * Compares only color and position, not pname, so options for different pnames with the same
     * look count as equal.
     */
    fun eq(options: Flow998_BannerOptions): Boolean {
        return color == options.color && position == options.position
    }

    enum class Position {
        BottomCenter,
        TopCenter
    }

    class Builder constructor(val pname: String, unionId: String) {
        private var color: Int? = null
        /**
         * Stays BottomCenter when setPosition is never called.
         */
        private var position = Position.BottomCenter

        constructor(pname: String) : this(pname, "")

        fun setColor(color: Int?): Builder {
            this.color = color
            return this
        }

        fun setPosition(position: Position): Builder {
            this.position = position
            return this
        }

        fun build(): Flow998_BannerOptions {
            return Flow998_BannerOptions(pname, "", color, position)
        }
    }

    companion object {
        @JvmStatic
        fun parse(jsonArray: String): List<Flow998_BannerOptions>? {
            return try {
                val elements: JsonArray = Json.decodeFromString(jsonArray)
                val list = mutableListOf<Flow998_BannerOptions>()
                for (it in elements) {
                    if (it is JsonObject) {
                        val builder = Builder(JsonUtil.getString(it, "pname", ""))
                        // The -1 default means a missing color key and an explicit color of -1
                        // both leave color null.
                        val color = JsonUtil.getLong(it, "color", -1)
                        if (color != -1L) {
                            builder.setColor(color.toInt())
                        }
                        // Entries without a valid position index are skipped
                        val position = JsonUtil.getLong(it, "position", -1)
                        // The value is an index into the enum order: 0 gives BottomCenter, 1 gives
                        // TopCenter, and 2 or a missing key (-1) drops the entry.
                        if (position >= 0 && position < Position.entries.size) {
                            builder.setPosition(Position.entries[position.toInt()])
                        } else {
                            continue
                        }
                        list.add(builder.build())
                    }
                }
                list
            } catch (error: Throwable) {
                // The error is tagged with a parse-specific key before it is reported.
                val e = ErrorMapper.map(error, "BannerOptions:parse_exception")
                ErrorReporter.report(e)
                null
            }
        }
    }

    init {
        this.pname = pname
        this.color = color
        this.position = position
    }
}
