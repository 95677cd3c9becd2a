/*
 * Reads typed fields out of kotlinx.serialization JSON objects and turns plain Kotlin values back
 * into JSON. Every read answers null for a missing key, for JSON null, or for a value of the wrong
 * shape. The overloads that take a default use it only in those cases. Text is parsed through
 * ErrorMapper.parseJsonObject, so malformed input also reads as null instead of throwing.
 * JsonConvertible lets model classes plug into toJsonElement and toJsonArray.
 */
package com.ralnotra.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Something that turns itself into JSON. */
interface JsonConvertible {
    /**
     * Called by JsonUtil.toJsonElement before its map and list cases, so a convertible that is
     * also a collection is converted by this method.
     */
    fun toJsonElement(): JsonElement
}

/**
 * JsonObject implements Map<String, JsonElement>, so the parsed object is returned as the map
 * itself.
 */
object JsonParser {
    /** The JSON object s holds, as a map; null when s is not a JSON object. */
    fun parseToMap(s: String): Map<String, JsonElement>? = ErrorMapper.parseJsonObject(s)
}

/** Typed reads of JSON objects and conversion of plain values to JSON. Missing or mistyped fields read as null (or the default). */
object JsonUtil {
    /**
     * JsonNull is itself a JsonPrimitive, so it has to be excluded here; without that, getString
     * would read JSON null as the text "null".
     */
    private fun primitive(obj: JsonObject, key: String): JsonPrimitive? =
        (obj[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }

    /**
     * content is the text of any primitive, so numbers and booleans also read as strings: {"n":7}
     * gives "7".
     */
    fun getString(obj: JsonObject, key: String): String? = primitive(obj, key)?.content

    fun getString(obj: JsonObject, key: String, default: String): String = getString(obj, key) ?: default

    /**
     * longOrNull is null when the value is not a whole number, so 2.5 reads as null here, and as
     * the default in the overload below.
     */
    fun getLong(obj: JsonObject, key: String): Long? = primitive(obj, key)?.longOrNull

    fun getLong(obj: JsonObject, key: String, default: Long): Long = getLong(obj, key) ?: default

    fun getBoolean(obj: JsonObject, key: String): Boolean? = primitive(obj, key)?.booleanOrNull

    /** The field read as the type of default (Long, String or Boolean); default when absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(obj: JsonObject, key: String, default: T): T = when (default) {
        is Long -> getLong(obj, key)
        is String -> getString(obj, key)
        is Boolean -> getBoolean(obj, key)
        else -> null
    } as T? ?: default

    /**
     * JsonNull is not a JsonObject, so the safe cast already yields null for it without the
     * primitive filter.
     */
    fun getObject(obj: JsonObject, key: String): JsonObject? = obj[key] as? JsonObject

    /** Parses text as a JSON object first; null when it is not one. */
    fun getObject(text: String, key: String): JsonObject? = ErrorMapper.parseJsonObject(text)?.let { getObject(it, key) }

    fun getJsonObject(obj: JsonObject, key: String): JsonObject? = getObject(obj, key)

    fun getJsonArray(obj: JsonObject, key: String): JsonArray? = obj[key] as? JsonArray

    fun longOrNull(p: JsonPrimitive): Long? = p.longOrNull

    /** A primitive's text; null for JSON null, objects and arrays. */
    fun asString(e: JsonElement): String? = (e as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    /** Plain Kotlin values: null, String, Boolean, Long or Double, Map and List. */
    fun toValue(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull ?: e.content
        is JsonObject -> e.mapValues { toValue(it.value) }
        is JsonArray -> e.map { toValue(it) }
    }

    /**
     * null, strings, numbers, booleans, maps (keys as text), lists and arrays, JSON elements and
     * JsonConvertible objects; anything else as its toString().
     */
    fun toJsonElement(v: Any?): JsonElement = when (v) {
        // The order of cases matters. JsonObject and JsonArray are themselves a Map and a List, so
        // the JsonElement case must come first to pass them through unchanged, and JsonConvertible
        // comes before the collection cases. Map keys become text with toString(); when two keys
        // give the same text, the last value is kept.
        null -> JsonNull
        is JsonElement -> v
        is JsonConvertible -> v.toJsonElement()
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJsonElement(x) })
        is Iterable<*> -> JsonArray(v.map { toJsonElement(it) })
        is Array<*> -> JsonArray(v.map { toJsonElement(it) })
        else -> JsonPrimitive(v.toString())
    }

    fun toJsonArray(list: List<JsonConvertible>): JsonArray = JsonArray(list.map { it.toJsonElement() })
}

/** This text as a JSON object; null when it is not one. */
fun String.asJsonObjOrNull(): JsonObject? = ErrorMapper.parseJsonObject(this)

/** A field's text; null when missing, JSON null, or not a primitive. */
fun JsonObject.getStringOrNull(key: String): String? = JsonUtil.getString(this, key)

/** This string as a JSON string, or JSON null. */
fun String?.toJsonValue(): JsonElement = JsonPrimitive(this)
