/*
 * Sends queued report bodies in order on a SerialQueue, with at most one request in flight. start
 * and enqueue both hop onto the executor and call flush. flush posts the head entry and removes it
 * only when the request callback reports no error, then flushes the next one. Nothing goes out
 * before start has run, so entries enqueued earlier wait for it.
 */
package com.ralnotra.sdk.business.push

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.executor.SerialQueue
import com.ralnotra.sdk.common.http.HttpRequest

/**
 * A queue of report bodies. Each body is posted to buildRegionUrl(path) as the "data" param, one
 * at a time and in order; a failed post stays queued and is sent again with the next entry.
 */
internal class LogStore(name: String, private val executor: SerialQueue) {
    /** Touched only on [executor]. */
    private val queue = ArrayDeque<Pair<String, String>>()
    /**
     * Stays true while a request is out, so a flush triggered by enqueue does not post the same
     * head entry a second time.
     */
    private var sending = false
    private var started = false

    fun start() {
        executor.execute {
            started = true
            flush()
        }
    }

    fun enqueue(path: String, body: String) {
        executor.execute {
            queue.addLast(path to body)
            flush()
        }
    }

    private fun flush() {
        if (!started || sending) return
        val (path, body) = queue.firstOrNull() ?: return
        sending = true
        try {
            // Sent on this queue's own thread; the outcome comes back through the executor.
            ApiRequests.sendRequest(HttpRequest("POST", SdkState.buildRegionUrl(path)), mapOf("data" to body), 0, true) { err, _, _ ->
                executor.execute {
                    sending = false
                    if (err == null) {
                        queue.removeFirst()
                        flush()
                    }
                }
            }
        } catch (t: Throwable) {
            // For example no app config yet: the entry waits for the next one.
            sending = false
        }
    }
}
