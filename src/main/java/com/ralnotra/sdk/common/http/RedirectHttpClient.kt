/*
 * Two entry points over HttpClient.send: one sends to a path on a host that a RedirectConfig
 * chooses, the other to the request's own URL. resolveError is the usual toError judge of an
 * outcome. RegionRedirect builds "<code>-<host>" names, the form that HostPins matches, and reads
 * the host when the URL is built, so a host change affects later requests.
 */
package com.ralnotra.sdk.common.http

import com.ralnotra.sdk.common.UrlScheme
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.atomicfu.AtomicRef

/** Error resolution, and sending to a path on a host that a RedirectConfig picks. */
object RedirectHttpClient {
    /**
     * null on success. A transport error, an HTTP status outside 2xx, a body that is not a JSON
     * object, or a body "code" other than 0 each give an HttpError.
     */
    fun resolveError(err: HttpError?, res: HttpResponse?): HttpError? {
        // Transport errors pass through unchanged.
        if (err != null) return err
        if (res == null) return HttpError(-1, -1, "no response")
        if (res.status !in 200..299) return HttpError(res.status, -1, "http status ${res.status}")
        val body = res.getJsonBody() ?: return HttpError(res.status, -1, "body is not a JSON object")
        // A JSON body with no numeric "code" counts as success.
        val code = JsonUtil.getLong(body, "code") ?: return null
        // A 200 reply {"code":5,"msg":"x"} gives HttpError(200, 5, "x"), and a missing msg gives
        // "".
        return if (code == 0L) null else HttpError(res.status, code.toInt(), JsonUtil.getString(body, "msg") ?: "")
    }

    /** Sends req (whose url is ignored) to redirect's URL for path. */
    fun sendRedirect(
        path: String,
        redirect: RedirectConfig,
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        toError: (HttpError?, HttpResponse?) -> HttpError?,
    ) {
        // The URL is built once, before the first attempt, so all retries go to the same host.
        HttpClient.send(req, redirect.buildUrl(path), complete, toError)
    }
}

/** Sending to a request's own URL, and a fire-and-forget GET. */
object DirectHttpClient {
    fun send(
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        toError: (HttpError?, HttpResponse?) -> HttpError?,
    ) {
        HttpClient.send(req, req.url, complete, toError)
    }

    /** GETs url once on a background thread; the reply is ignored. */
    fun get(url: String) {
        // There is one attempt with no retry. Failures are only logged by exchange.
        TaskExecutor.executeAsync { HttpClient.exchange("GET", url, null) }
    }
}

/** Picks the URL a path is sent to. */
interface RedirectConfig {
    fun buildUrl(path: String): String
}

/**
 * ServerScheme://<code>-<host><path>, or without the prefix when code is null or empty. The host
 * is read when the request is sent.
 */
open class RegionRedirect(private val host: AtomicRef<String>, private val code: String?) : RedirectConfig {
    override fun buildUrl(path: String): String {
        val prefix = if (code.isNullOrEmpty()) "" else "$code-"
        // With code "eu", host "h" and path "/p" this gives ServerScheme + "://eu-h/p".
        return UrlScheme.ServerScheme + "://" + prefix + host.value + path
    }
}

/** A named RedirectConfig whose prefix is a country code (the leaderboard proxy: "lb"). */
class CountryRedirect(name: String, host: AtomicRef<String>, country: String) : RegionRedirect(host, country)
