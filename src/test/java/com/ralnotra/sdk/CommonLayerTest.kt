/*
 * Checks the common layer that the jobs use: the event bus with dependent and count-limited
 * handlers, request signing against the local server, and the encodings shared with it. It also
 * checks storage that keeps values across instances, and transactions that roll back. drain posts
 * a latch to TaskExecutor and waits up to five seconds, so every bus task queued before it has
 * run; the bus tests call it after each post or trigger. Tests that use the server or storage
 * touch Jobs.host first so the SDK is initialised.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.RedirectHttpClient
import com.ralnotra.sdk.common.http.DirectHttpClient
import com.ralnotra.sdk.common.http.Codec
import com.ralnotra.sdk.common.http.HttpError
import com.ralnotra.sdk.common.http.HttpParams
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.storage.DatabaseManager
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.Clock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the common layer that the jobs rest on: bus, signed requests, storage. */
@RunWith(RobolectricTestRunner::class)
class CommonLayerTest {
    /** Waits until the bus worker has run everything queued before. */
    private fun drain() = CountDownLatch(1).also { l -> TaskExecutor.execute { l.countDown() } }.await(5, SECONDS)

    @Test
    fun callWaitsForItsDependencyThenGetsTheMappedAnswer() {
        val answers = mutableListOf<String>()
        EventBus.register(object : EventHandler {
            // Event 90001's handler answers with ChargeOrderFail and the data plus '!', but it
            // runs only once event 90002 has fired.
            override val eventHandlers = listOf(EventBinding<String>(90001) { id, data, _ ->
                EventBus.post(id, 0, ResultCode.ChargeOrderFail.ordinal, "$data!")
            }.dependsOn(90002))
        })
        try {
            // The answer callback records ret, message and data; nothing arrives before 90002 is
            // triggered.
            EventBus.post<String>(90001, "x") { ret, msg, data -> answers += "$ret $msg $data" }
            drain()
            assertEquals(emptyList<String>(), answers)
            EventBus.trigger(90002)
            // Drained twice, since the released handler's answer is posted as a further bus task
            // after the handler itself runs.
            drain()
            drain()
            // ret is 0 and the message is ChargeOrderFail's text, "order failed".
            assertEquals(listOf("0 order failed x!"), answers)
        } finally {
            // Clearing 90002 keeps its triggered state from reaching other tests.
            EventBus.clearEvent(90002)
        }
    }

    @Test
    fun limitedCallbackIsRemovedAfterItsLastDelivery() {
        val got = mutableListOf<String>()
        // With a limit of 2, the first post is delivered with the id, the second with -1, and the
        // third finds no callback.
        val id = EventBus.register<Int>(2) { i, data, _ -> got += "$i:$data" }
        (1..3).forEach { EventBus.post(id, it) }
        drain()
        assertEquals(listOf("$id:1", "-1:2"), got)
    }

    @Test
    fun serverAcceptsSignedRequestsAndRefusesUnsignedOrAlteredOnes() {
        Jobs.host
        val url = SdkState.buildRegionUrl("/sdk/api/product")
        val replies = LinkedBlockingQueue<Pair<HttpError?, Map<String, Any?>>>()
        // flags 7: os (JSON) and package (Base64) test the form encoding too.
        ApiRequests.sendRequest(HttpRequest("POST", url, 1), mapOf("note" to "a b&é+="), 7) { err, _, map ->
            replies.put(err to map)
        }
        // The map from this accepted reply is reused below, minus sign, as the params of the
        // unsigned request.
        val (accepted, sent) = replies.poll(10, SECONDS)!!
        assertNull(accepted)
        // A value whose text changes after signing: the SDK's own caller is told of the refusal.
        val drifting = object { var n = 0; override fun toString() = "v${n++}" }
        ApiRequests.sendRequest(HttpRequest("POST", url, 1), mapOf("note" to drifting), 0) { err, _, map ->
            replies.put(err to map)
        }
        // The server's 403 reaches the SDK's caller as the error code.
        assertEquals(403, replies.poll(10, SECONDS)!!.first?.code)
        val unsigned = HttpRequest("POST", url, 1).apply { setParams(HttpParams(sent - "sign")) }
        // Sent straight through DirectHttpClient, so the SDK adds no sign;
        // RedirectHttpClient::resolveError is passed as the error handler.
        DirectHttpClient.send(unsigned, { err, _ -> replies.put(err to sent) }, RedirectHttpClient::resolveError)
        assertEquals(403, replies.poll(10, SECONDS)!!.first?.code)
        // The encodings the server applies the same way (MD5 sign, token encoding, encoded lists).
        val s = "u?>~é&app"
        // Codec.encode gives Clock.encode's Base64 with '-' for '+' and no '=' padding;
        // Clock.decode of "%%" gives null.
        assertEquals(
            listOf("900150983cd24fb0d6963f7d28e17f72", "dT3+guDmPpZhlK==", "dT8-fsOpJmFwcA", s, null),
            listOf(Clock.hash("abc"), Clock.encode(s), Codec.encode(s), Clock.decode(Clock.encode(s)), Clock.decode("%%")),
        )
    }

    @Test
    fun storageKeepsAValueForAFreshInstance() {
        Jobs.host
        Storage("common_test").putString("k", "kept", true)
        // A new Storage on the same name reads what the first wrote.
        assertEquals("kept", Storage("common_test").getString("k"))
        // A transaction whose later write throws leaves none of its writes.
        val db = DatabaseManager("common_test", listOf("create table t(k text primary key)"))
        // The second insert repeats the primary key and throws, so the first insert is rolled back
        // too; the test goes on, so transaction does not rethrow here.
        db.transaction { it.execSql("insert into t(k) values(?)", "a"); it.execSql("insert into t(k) values(?)", "a") }
        assertEquals(emptyList<Any>(), db.queryList("select k from t"))
    }
}
