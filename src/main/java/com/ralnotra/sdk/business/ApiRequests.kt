/*
 * Builds and sends the SDK's signed API requests. Each send copies the caller's data, adds common
 * fields chosen by the FLAG_ bit mask plus a signature, sets them as the request parameters, and
 * passes the request to the direct or the redirect HTTP client, on TaskExecutor unless sync is
 * true. The completion callback receives the error, the response and the final parameter map.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.RedirectHttpClient
import com.ralnotra.sdk.common.http.DirectHttpClient
import com.ralnotra.sdk.common.http.HttpError
import com.ralnotra.sdk.common.http.HttpParams
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.http.HttpResponse
import com.ralnotra.sdk.common.http.RedirectConfig
import com.ralnotra.sdk.common.util.Clock
import kotlinx.atomicfu.atomic

object ApiRequests {
    /**
     * Bit flags for the flags argument, combined with or; for example FLAG_OS or FLAG_TOKEN is 5,
     * which adds os and token but not package.
     */
    const val FLAG_OS = 1
    const val FLAG_PACKAGE = 2
    const val FLAG_TOKEN = 4
    fun sendRequest(
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        sendRequest(req, data, flags, false, complete)
    }

    fun sendRequest(
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        sync: Boolean,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        // All work happens inside this lambda, so time and sign are computed when the task runs,
        // not when it is queued.
        val run: () -> Unit = {
            val url = req.url
            val count = atomic(0)
            val map = data.toMutableMap()
            addCommonParams(map, flags)
            val finalComplete: (HttpError?, HttpResponse?) -> Unit = { err, res ->
                complete(err, res, map)
            }
            val toError: (HttpError?, HttpResponse?) -> HttpError? = { err, res ->
                RedirectHttpClient.resolveError(err, res)
                    ?.also {
                        // Report the first failure and then every 50th one
                        val num = count.incrementAndGet()
                        // The reported counts are 1, 51, 101 and so on. The report runs on
                        // TaskExecutor so it does not hold up the error path.
                        if (num % 50 == 1) TaskExecutor.execute {
                            ErrorReporter.report(it.toThrowable("$url fail", "times=$num"))
                        }
                    }
            }
            req.setParams(HttpParams(map))
            DirectHttpClient.send(req, finalComplete, toError)
        }
        if (sync) run() else TaskExecutor.execute(run)
    }

    fun sendRedirectRequest(
        path: String,
        redirect: RedirectConfig,
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        sendRedirectRequest(path, redirect, req, data, flags, false, complete)
    }

    fun sendRedirectRequest(
        path: String,
        redirect: RedirectConfig,
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        sync: Boolean,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit
    ) {
        // Same steps as sendRequest, except that failures are labelled by path and sending goes
        // through RedirectHttpClient.sendRedirect with the redirect config.
        val run: () -> Unit = {
            val count = atomic(0)
            val map = data.toMutableMap()
            addCommonParams(map, flags)
            val finalComplete: (HttpError?, HttpResponse?) -> Unit = { err, res ->
                complete(err, res, map)
            }
            val toError: (HttpError?, HttpResponse?) -> HttpError? = { err, res ->
                RedirectHttpClient.resolveError(err, res)
                    ?.also {
                        // Report the first failure and then every 50th one
                        val num = count.incrementAndGet()
                        if (num % 50 == 1) TaskExecutor.execute {
                            ErrorReporter.report(it.toThrowable("$path fail", "times=$num"))
                        }
                    }
            }
            req.setParams(HttpParams(map))
            RedirectHttpClient.sendRedirect(path, redirect, req, finalComplete, toError)
        }
        if (sync) run() else TaskExecutor.execute(run)
    }

    /**
     * Joins key=value for each non-null entry in ascending key order, with no separators, appends
     * the app's sign key and hashes the text with Clock.hash. For example {b=2, a=1, c=null} signs
     * "a=1b=2" followed by the sign key.
     */
    fun buildSignature(map: Map<String, Any?>): String {
        val keys = map.keys.sorted()
        val sb = StringBuilder()
        for (key in keys) {
            val value = map[key]
            if (value != null) {
                sb.append(key)
                sb.append('=')
                sb.append(value.toString())
            }
        }
        sb.apply {
            append(SdkState.appConfig.signKey)
        }
        return Clock.hash(sb.toString())
    }

    /**
     * Decodes everything after the first two characters and returns the second "_^" section split
     * on commas; for a decoded x_^a,b_^y that is [a, b]. A string of two characters or fewer, a
     * failed decode or fewer than two sections gives an empty list.
     */
    fun parseEncodedList(s: String): List<String> {
        if (s.length <= 2) return emptyList()
        val decoded = Clock.decode(s.substring(2)) ?: return emptyList()
        val sections = decoded.split("_^")
        if (sections.size < 2) return emptyList()
        return sections[1].split(',')
    }

    private fun addCommonParams(map: MutableMap<String, Any?>, flags: Int) {
        // LazyEncrypt values are replaced by their encrypted form first, so the signature covers
        // the encrypted values. filterValues builds a separate map, so writing into map here does
        // not disturb the iteration.
        map
            .filterValues { it is LazyEncrypt }
            .forEach { (k, v) -> (v as LazyEncrypt).encrypted.apply { map[k] = this } }
        map.apply {
            this["app_id"] = SdkState.appConfig.appId
            // Unix time in seconds, as a string.
            this["time"] = (System.currentTimeMillis() / 1000).toString()
            if (flags and FLAG_OS != 0) {
                this["os"] = SdkState.deviceInfo.toJsonElement().toString()
            }
            this["did"] = SdkState.deviceInfo.did
            this["appv"] = SdkState.deviceInfo.getAppVersion()
            if (flags and FLAG_PACKAGE != 0) {
                val did = SdkState.deviceInfo.did
                this["package"] = Clock.encode(",$did")
            }
            if (flags and FLAG_TOKEN != 0) {
                this["token"] = SdkState.loginSdk.encodedUid
            }
            // Signing comes last so it covers every field set above. A sign entry passed in data
            // would be included in the hash before being overwritten here.
            this["sign"] = buildSignature(this)
        }
    }
}
