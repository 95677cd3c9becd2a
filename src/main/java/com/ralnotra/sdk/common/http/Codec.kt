/*
 * URL text helpers: unpadded URL-safe Base64 over UTF-8 bytes and its inverse, plus query-value
 * percent-encoding.
 */
package com.ralnotra.sdk.common.http

import java.net.URLEncoder
import java.util.Base64

/** Text encodings for URLs. */
object Codec {
    /** URL-safe Base64 of the UTF-8 bytes, without padding, so it can stand in a query. */
    fun encode(s: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray(Charsets.UTF_8))

    /** The inverse of encode; null for input that is not such Base64. */
    fun decode(s: String): String? = try {
        // Decoding throws only on bad Base64. Bytes that are not valid UTF-8 become replacement
        // characters rather than null.
        Base64.getUrlDecoder().decode(s).toString(Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Percent-encoding of a query value. */
    fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")
}
