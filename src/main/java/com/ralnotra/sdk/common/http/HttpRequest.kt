/*
 * Request, parameter, reply and error types passed between the HTTP clients. A reply keeps its raw
 * text and parses JSON from it only on demand. An error carries the HTTP status, the reply code
 * and the cause for callers to report.
 */
package com.ralnotra.sdk.common.http

import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.util.ErrorMapper
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject

/**
 * One request. maxAttempts bounds how often the client sends it before it gives up (1 = no
 * retry).
 */
class HttpRequest(val method: String, val url: String, val maxAttempts: Int = 3) {
    /**
     * Sent only by POST exchanges, as the form body.
     */
    internal var form: HttpParams? = null

    fun setParams(p: HttpParams) {
        form = p
    }
}

/** Request parameters, sent as an application/x-www-form-urlencoded UTF-8 body. */
class HttpParams(val map: Map<String, Any?>) {
    /** Each value as toString(); null values are left out. */
    fun encode(): String = map.entries
        .filter { it.value != null }
        .joinToString("&") { (k, v) -> urlEncode(k) + "=" + urlEncode(v.toString()) }

    private fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")
}

/** A reply: the HTTP status and the body text. */
class HttpResponse(val status: Int, private val text: String?) {
    /**
     * Parsed at most once, on the first getJsonBody call.
     */
    private val json: JsonObject? by lazy { text?.let { ErrorMapper.parseJsonObject(it) } }

    fun string(): String? = text

    /** The body as a JSON object, or null when it is missing or not an object. */
    fun getJsonBody(): JsonObject? = json
}

/**
 * A failed request: status is the HTTP status (-1 when none came back), code the reply's "code"
 * (-1 when none), cause the transport failure if any.
 */
class HttpError(val status: Int, val code: Int, val message: String, val cause: Throwable? = null) {
    /**
     * Wraps this error as an ErrorInfo: the detail text is followed by this error's toString, and
     * the transport cause is kept.
     */
    fun toThrowable(label: String, detail: String): Throwable = ErrorInfo(label, "$detail,$this", cause)

    override fun toString(): String = "status=$status,code=$code,msg=$message"
}
