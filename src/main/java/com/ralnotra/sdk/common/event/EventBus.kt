/*
 * Queues every post, answer and state change through exec onto TaskExecutor. On that worker, route
 * sends a delivery to a callback slot, to the registrations of its id, or into unclaimed when the
 * id has no registrations. Registrations whose dependencies have not occurred keep deliveries in
 * held, and setOccurred triggers flush to run them once the missing ids occur. Calls park their
 * callbacks in waiting until answer runs. All maps are touched only on the worker, except
 * occurred, which hasEvent reads from any thread.
 */
package com.ralnotra.sdk.common.event

import com.ralnotra.sdk.business.ErrorMapper
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.common.executor.TaskExecutor
import io.github.aakira.napier.Napier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's event bus. Ids share one Int space: FlowEvent ordinals, ad ids and the ids generated
 * for registered callbacks.
 *
 * - A notification `post(id, data)` goes to a registered callback when [id] is one, otherwise to
 *   every registration of [id]. The id then counts as occurred (see [hasEvent]). A notification
 *   for an id nobody has registered yet is kept (the latest one) until a registration appears.
 * - A call `post(id, data, callback)` runs the registrations of [id] like a notification; the
 *   callback then waits until the event is answered with `post(id, ret, code, data)` and gets
 *   `(ret, msg, data)`, msg being the text of the ResultCode with ordinal `code`. An answer goes
 *   to every call of that id whose handler has run; `ret == 1` marks the id as occurred.
 * - A registration with dependencies holds its deliveries until every dependency has occurred.
 *
 * All deliveries and state changes run in posting order on TaskExecutor's serial worker, so
 * handlers and callbacks never run concurrently, nor beside other work on that worker. The trailing
 * Boolean of the notification forms is accepted and has no effect: every delivery is queued and
 * kept until it can be delivered.
 */
object EventBus {
    /** One event on its way; [started] is set once the call's callback waits for an answer. */
    internal class Delivery(val id: Int, val data: Any?, val callback: ((Int, String, Any?) -> Unit)?) {
        /**
         * The same Delivery object is shared by every registration of its id, so this flag keeps
         * the callback from being added to waiting more than once. For example, with two
         * registrations on id 5, one call still gets exactly one answer.
         */
        var started = false
    }

    /**
     * remaining counts the deliveries still allowed; it starts at the limit passed to register.
     */
    private class Slot(val callback: (Int, Any?, EventHandlerContext) -> Unit, var remaining: Int)

    /**
     * Recorded by every task, so exec(inline) can tell when it is already on the worker. Before
     * the first task runs it is null, so nothing runs inline.
     */
    @Volatile
    private var workerThread: Thread? = null

    /**
     * One shared context object is passed to every handler and slot callback.
     */
    private val context = EventHandlerContext()
    /**
     * Generated ids share the Int space with other ids. Because route checks slots first, a slot
     * shadows any registration on the same id.
     */
    private val nextId = AtomicInteger(1_000_000)
    /**
     * A concurrent set because hasEvent reads it off the worker while the worker writes it.
     */
    private val occurred: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    // Touched only on the worker.
    private val registrations = HashMap<Int, MutableList<EventRegistration<*, *>>>()
    /**
     * Maps each name to its latest registration, so registering under the same name again can find
     * and remove the old entry.
     */
    private val named = HashMap<String, EventRegistration<*, *>>()
    private val slots = HashMap<Int, Slot>()
    /**
     * Holds, per id, the call callbacks whose handler has run and which now await an answer.
     */
    private val waiting = HashMap<Int, MutableList<(Int, String, Any?) -> Unit>>()
    /**
     * Holds deliveries for ids that have no registration yet; claim replays them.
     */
    private val unclaimed = HashMap<Int, MutableList<Delivery>>()
    /**
     * These flags guard flush against re-entry. A handler run inside flush can mark an id as
     * occurred; instead of recursing, flush then loops again.
     */
    private var flushing = false
    private var flushAgain = false

    fun get(): EventBus = this
    fun instance(): EventBus = this

    // ---- registering handlers ----

    /** Registers every registration of [handlers] (at once when called on the worker). */
    fun register(vararg handlers: EventHandler) = exec(inline = true) {
        // All registrations are added before claiming, so a kept delivery reaches every new
        // registration of its id, not only the first.
        val added = handlers.flatMap { it.eventHandlers }
        added.forEach { add(it) }
        claim(added)
    }

    /** Registers one registration under [name], replacing the one registered under it before. */
    fun register(name: String, registration: EventRegistration<*, *>) = exec(inline = true) {
        // put returns the previous registration under the name, which is then removed from its
        // id's list.
        named.put(name, registration)?.let { old -> registrations[old.id]?.remove(old) }
        add(registration)
        claim(listOf(registration))
    }

    // ---- registering callbacks ----

    /**
     * Registers [callback] under a new id and returns the id. Data posted to the id reaches the
     * callback at most [limit] times; each delivery passes the id first, the last one passes -1
     * and removes the registration.
     */
    fun <T> register(limit: Int = 1, callback: (Int, T, EventHandlerContext) -> Unit): Int {
        // The id is taken on the caller's thread so it can be returned and posted to at once. The
        // slot is installed by a worker task queued ahead of any later post, so those posts find
        // it.
        val id = nextId.getAndIncrement()
        @Suppress("UNCHECKED_CAST")
        val slot = Slot(callback as (Int, Any?, EventHandlerContext) -> Unit, limit)
        exec(inline = true) { slots[id] = slot }
        return id
    }

    /** [register] for callbacks whose data parameter has no declared type. */
    @JvmName("registerAny")
    fun register(limit: Int = 1, callback: (Int, Any?, EventHandlerContext) -> Unit): Int =
        register<Any?>(limit, callback)

    fun <T> subscribe(limit: Int = 1, callback: (Int, T, EventHandlerContext) -> Unit): Int =
        register(limit, callback)

    fun <T> createHandler(callback: (Int, T, EventHandlerContext) -> Unit): Int = register(1, callback)

    internal fun removeListener(id: Int) = exec(inline = true) { slots.remove(id) }

    // ---- calls ----

    /** Posts [data] to [id]; with a [callback] this is a call that waits for the answer. */
    fun <T> post(id: Int, data: Any? = null, callback: ((Int, String, T?) -> Unit)? = null) {
        @Suppress("UNCHECKED_CAST")
        enqueue(Delivery(id, data, callback as ((Int, String, Any?) -> Unit)?))
    }

    /** A call without data; the handler receives Unit. */
    fun <T> post(id: Int, callback: (Int, String, T?) -> Unit) = post(id, Unit, callback)

    /**
     * Wraps the message's callback, which takes a nullable String, into the non-null form that
     * post expects.
     */
    fun post(message: EventMessage<*>) {
        @Suppress("UNCHECKED_CAST")
        val callback = message.callback as (Int, String?, Any?) -> Unit
        post<Any>(message.eventId, message.data) { ret, msg, data -> callback(ret, msg, data) }
    }

    /** A call without data that starts [id] and waits for its answer. */
    fun <T> subscribe(id: Int, callback: (Int, String, T?) -> Unit) = post(id, Unit, callback)

    // ---- notifications ----

    fun post(key: Int, payload: Any? = null, isHandled: Boolean = false) =
        enqueue(Delivery(key, payload, null))

    fun dispatch(key: Int, payload: Any? = null, isHandled: Boolean = false) = post(key, payload, isHandled)
    fun send(key: Int, payload: Any? = null, autoInvoke: Boolean = false) = post(key, payload, autoInvoke)
    fun sendResult(key: Int, payload: Any?, isHandled: Boolean = false) = post(key, payload, isHandled)
    fun publish(key: Int, payload: Any?) = post(key, payload)
    fun invokeCallback(key: Int, payload: Any?) = post(key, payload)
    fun postEvent(key: Int, payload: Any?) = post(key, payload)

    // ---- answers ----

    /** Answers the calls waiting on [id] with `(ret, msg(code), data)`. */
    fun post(id: Int, ret: Int, code: Int, data: Any? = null) = exec { answer(id, ret, code, data) }

    fun respond(id: Int, ret: Int, code: Int, data: Any? = null) = post(id, ret, code, data)
    fun onResult(id: Int, ret: Int, code: Int, data: Any? = null) = post(id, ret, code, data)
    fun sendResult(id: Int, ret: Int, code: Int, data: Any? = null) = post(id, ret, code, data)
    fun dispatch(id: Int, ret: Int, code: Int) = post(id, ret, code, null)
    fun completeEvent(id: Int, ret: Int, code: Int) = post(id, ret, code, null)
    fun postResult(key: Int, status: Int, code: Int) = post(key, status, code, null)
    /**
     * true becomes ret 1, so the id is also marked as occurred.
     */
    fun postResult(key: Int, status: Boolean, code: Int) = post(key, if (status) 1 else 0, code, null)

    // ---- state ----

    /** Marks [id] as occurred ([value] 0 clears it) without delivering anything. */
    fun trigger(id: Int, value: Int = 1) = exec {
        // Setting the mark runs flush for held deliveries. Clearing it leaves alone anything
        // already delivered.
        if (value != 0) setOccurred(id) else occurred.remove(id)
    }

    fun clearEvent(vararg ids: Int) = exec { ids.forEach { occurred.remove(it) } }

    /**
     * Reads off the worker, so it does not reflect posts still waiting in the queue.
     */
    fun hasEvent(id: Int): Boolean = id in occurred

    /** Drops the held and kept deliveries of [id]. */
    internal fun consume(id: Int) = exec(inline = true) {
        unclaimed.remove(id)
        registrations[id]?.forEach { it.held.clear() }
    }

    // ---- worker side ----

    private fun exec(inline: Boolean = false, task: () -> Unit) {
        // Inline tasks run at once only on the worker, so a handler that registers or consumes
        // sees the change before its next step. From any other thread the task is queued.
        if (inline && Thread.currentThread() === workerThread) {
            task()
            return
        }
        TaskExecutor.execute {
            workerThread = Thread.currentThread()
            try {
                task()
            } catch (t: Throwable) {
                // A failing task is logged here and never reaches TaskExecutor.
                Napier.e("EventBus task failed", t)
            }
        }
    }

    private fun enqueue(delivery: Delivery) = exec { route(delivery) }

    private fun add(registration: EventRegistration<*, *>) {
        registrations.getOrPut(registration.id) { ArrayList() }.add(registration)
    }

    /** Hands the kept deliveries of the newly registered ids to their registrations. */
    private fun claim(added: List<EventRegistration<*, *>>) {
        // Each kept delivery is routed once, in its original order, to all registrations of its
        // id.
        added.map { it.id }.distinct().forEach { id ->
            unclaimed.remove(id)?.forEach { route(it) }
        }
    }

    private fun route(delivery: Delivery) {
        val id = delivery.id
        // Slots are checked first; a delivery to a slot id never reaches the registrations or
        // unclaimed.
        slots[id]?.let { slot ->
            invokeSlot(id, slot, delivery.data)
            return
        }
        val list = registrations[id]
        if (list.isNullOrEmpty()) {
            // Only the latest notification is kept, and it still marks the id as occurred; calls
            // all stay. For example, post(9,"a"), post(9,"b") and then a call on 9 leave ["b",
            // call].
            val kept = unclaimed.getOrPut(id) { ArrayList() }
            if (delivery.callback == null) {
                kept.removeAll { it.callback == null }
                setOccurred(id)
            }
            kept.add(delivery)
            return
        }
        // The list is copied because a handler can register or replace a registration inline
        // during this loop.
        for (registration in list.toList()) {
            if (isReady(registration)) run(registration, delivery) else registration.held.addLast(delivery)
        }
    }

    private fun invokeSlot(id: Int, slot: Slot, data: Any?) {
        // A limit of zero or less removes the slot without calling it.
        if (slot.remaining <= 0) {
            slots.remove(id)
            return
        }
        // With limit 2, the first delivery passes the id and leaves remaining at 1; the second
        // passes -1 and removes the slot.
        slot.remaining--
        val last = slot.remaining == 0
        // The slot is removed before the callback runs, so a repost from inside the callback no
        // longer reaches it.
        if (last) slots.remove(id)
        try {
            slot.callback(if (last) -1 else id, data, context)
        } catch (t: Throwable) {
            Napier.e("EventBus callback $id failed", t)
        }
    }

    /**
     * A registration without dependencies is always ready.
     */
    private fun isReady(registration: EventRegistration<*, *>) = occurred.containsAll(registration.dependencies)

    private fun run(registration: EventRegistration<*, *>, delivery: Delivery) {
        val callback = delivery.callback
        // The callback joins waiting before the handler runs, so the Fail answer in the catch
        // block below finds it.
        if (callback != null && !delivery.started) {
            delivery.started = true
            waiting.getOrPut(delivery.id) { ArrayList() }.add(callback)
        }
        try {
            if (callback != null) hook(registration, HookedEventHandler.BEGIN)
            registration.invoke(delivery.data, context)
        } catch (t: Throwable) {
            Napier.e("EventBus handler ${delivery.id} failed", t)
            // A throwing handler answers Fail to every call waiting on this id, not only to this
            // delivery.
            if (callback != null) answer(delivery.id, 0, ResultCode.Fail.ordinal, null)
        }
        // A notification marks the id after its handler has run; a call marks it only when
        // answered with ret 1.
        if (callback == null) setOccurred(delivery.id)
    }

    private fun answer(id: Int, ret: Int, code: Int, data: Any?) {
        // END hooks run for every registration of the id on every answer, even when no call is
        // waiting.
        registrations[id]?.forEach { hook(it, HookedEventHandler.END) }
        val callbacks = waiting.remove(id)
        if (callbacks != null) {
            val msg = message(code)
            callbacks.forEach {
                try {
                    it(ret, msg, data)
                } catch (t: Throwable) {
                    Napier.e("EventBus result callback $id failed", t)
                }
            }
        }
        if (ret == 1) setOccurred(id)
    }

    private fun hook(registration: EventRegistration<*, *>, type: Int) {
        try {
            registration.onHook(type)
        } catch (t: Throwable) {
            Napier.e("EventBus hook ${registration.id} failed", t)
        }
    }

    private fun message(code: Int): String {
        // An out-of-range code yields its digits, so code 99 gives "99". A failing ErrorMapper
        // falls back to the enum name.
        val resultCode = ResultCode.entries.getOrNull(code) ?: return code.toString()
        return runCatching { ErrorMapper.map(resultCode) }.getOrDefault(resultCode.name)
    }

    private fun setOccurred(id: Int) {
        // add returns false when the id has already occurred, so flush runs only when an id
        // becomes newly occurred.
        if (occurred.add(id)) flush()
    }

    /** Runs the held deliveries whose registrations have become ready. */
    private fun flush() {
        if (flushing) {
            flushAgain = true
            return
        }
        flushing = true
        try {
            do {
                flushAgain = false
                // flatten takes a snapshot each pass; registrations added during a run are picked
                // up on a later pass.
                for (registration in registrations.values.flatten()) {
                    // Drains held deliveries oldest first until the queue is empty or a dependency
                    // is no longer set.
                    while (registration.held.isNotEmpty() && isReady(registration)) {
                        run(registration, registration.held.removeFirst())
                    }
                }
            } while (flushAgain)
        } finally {
            flushing = false
        }
    }
}
