/*
 * An HTTP transport built on HttpURLConnection. send runs on the pool, loops over blocking
 * exchange calls, and lets the caller's toError judge each outcome. It backs off between failures
 * and hands the final result to complete on the serial worker. HostPins, consulted in open, routes
 * chosen hosts to a fixed address through an HTTP proxy.
 */
package com.ralnotra.sdk.common.http

import com.ralnotra.sdk.common.executor.TaskExecutor
import io.github.aakira.napier.Napier
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * The transport under RedirectHttpClient and DirectHttpClient: java.net.HttpURLConnection, with
 * the API host pinned to an address by hostPins.
 */
object HttpClient {
    val hostPins = HostPins()

    /**
     * Sends req to url off the caller's thread. Each attempt's outcome goes through toError; a
     * non-null result is a failure, retried with a growing pause until req.maxAttempts is used
     * up. complete then gets the last error, or null and the reply, on TaskExecutor's worker.
     */
    internal fun send(
        req: HttpRequest,
        url: String,
        complete: (HttpError?, HttpResponse?) -> Unit,
        toError: (HttpError?, HttpResponse?) -> HttpError?,
    ) {
        // The whole retry loop, sleeps included, runs on a pool thread so the serial worker is
        // never blocked.
        TaskExecutor.executeAsync {
            var attempt = 0
            while (true) {
                attempt++
                val (err, res) = exchange(req.method, url, req.form)
                val error = toError(err, res)
                // With maxAttempts 3 and constant failures there are three exchanges, with pauses
                // of 1 s and 2 s, and complete gets the third error. A value of 0 or less still
                // sends once.
                if (error == null || attempt >= req.maxAttempts) {
                    TaskExecutor.execute { complete(error, res) }
                    return@executeAsync
                }
                // 1 s, 2 s, 4 s ... up to 30 s between attempts.
                Thread.sleep(minOf(1000L shl minOf(attempt - 1, 5), 30_000L))
            }
        }
    }

    /** One blocking exchange. A transport failure comes back as an HttpError with its cause. */
    internal fun exchange(method: String, url: String, params: HttpParams?): Pair<HttpError?, HttpResponse?> {
        return try {
            // Opened directly or through the pinned proxy, as HostPins decides.
            val conn = hostPins.open(URL(url))
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                if (method == "POST") {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    // A POST always has a body; with no params it is empty.
                    conn.outputStream.use { it.write((params?.encode() ?: "").toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                // For statuses of 400 and up the body is read from errorStream, which may be null,
                // leaving text null.
                val stream = if (status >= 400) conn.errorStream else conn.inputStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
                null to HttpResponse(status, text)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Napier.w(e, tag = "HttpClient") { "$method $url failed" }
            // Any exception, timeouts included, becomes status -1 and code -1, with the
            // exception's text as message.
            HttpError(-1, -1, e.toString(), e) to null
        }
    }
}

/**
 * Host pinning: a configured host H, and every "<code>-H" host built from it, is reached at the
 * configured address ("ip" or "ip:port") while the request still names its original host.
 */
class HostPins {
    /**
     * Maps a configured host to "ip" or "ip:port".
     */
    private val pins = ConcurrentHashMap<String, String>()

    /** An empty ip removes the pin, so host is resolved as usual. */
    fun configure(host: String, ip: String) {
        // Pins are looked up on every open, so a change applies to the next request.
        if (ip.isEmpty()) pins.remove(host) else pins[host] = ip
    }

    /**
     * An exact match wins. Otherwise, with a pin for "h", the host "eu-h" matches because "eu" has
     * no dot, while "a.eu-h" does not.
     */
    private fun addressFor(host: String): String? = pins[host] ?: pins.entries.firstOrNull { (h, _) ->
        host.endsWith("-$h") && '.' !in host.removeSuffix("-$h")
    }?.value

    internal fun open(url: URL): HttpURLConnection {
        val ip = addressFor(url.host) ?: return url.openConnection() as HttpURLConnection
        // The address is reached as an HTTP proxy, so the request still names the original host.
        val port = ip.substringAfter(':', "").toIntOrNull() ?: 80
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(ip.substringBefore(':'), port))
        return url.openConnection(proxy) as HttpURLConnection
    }
}
