/*
 * Thread plumbing for the SDK. One serial worker runs ordinary and delayed tasks, a cached pool
 * handles blocking work, the main-thread Handler takes UI work, and named serial queues are kept
 * in a map. Every task is wrapped by guarded, so a throwing task is reported and its thread keeps
 * going. TaskScheduler is the small interface that RetryLoop and the default worker share.
 */
package com.ralnotra.sdk.common.executor

import android.os.Handler
import android.os.Looper
import com.ralnotra.sdk.common.ErrorReporter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * Something that runs tasks after a delay. RetryLoop drives its cycles through one.
 */
interface TaskScheduler {
    fun schedule(delay: Duration, task: () -> Unit)

    companion object {
        /** The SDK's own serial worker, the one TaskExecutor.execute uses. */
        fun getDefault(): TaskScheduler = TaskExecutor.worker
    }
}

/**
 * A serial work queue: one daemon thread runs its tasks one at a time, in order. A task that
 * throws is reported and the queue goes on.
 */
class SerialQueue(name: String) : TaskScheduler {
    /**
     * A single thread means tasks never overlap and run in submission order. Its name is
     * "flow998-" followed by the queue name.
     */
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(threads("flow998-$name"))

    fun execute(task: () -> Unit) {
        scheduler.execute(guarded(task))
    }

    override fun schedule(delay: Duration, task: () -> Unit) {
        // The delay is cut to whole milliseconds, so 1.9 ms waits 1 ms.
        scheduler.schedule(guarded(task), delay.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }
}

/**
 * The SDK's threads: a serial background worker (execute, schedule), a pool for work that may
 * block for long (executeAsync, HTTP), the main thread (post), and named serial queues (get).
 */
object TaskExecutor {
    internal val worker = SerialQueue("worker")
    private val pool: ExecutorService = Executors.newCachedThreadPool(threads("flow998-io"))
    /**
     * Lazy, so the Looper is touched only on the first post.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val queues = ConcurrentHashMap<String, SerialQueue>()

    /** The worker's JDK scheduler, for fixed-rate work whose future the caller keeps. */
    val scheduler: ScheduledExecutorService get() = worker.scheduler

    /** Runs task on the serial background worker. */
    fun execute(task: () -> Unit) = worker.execute(task)

    /**
     * An alias of execute.
     */
    fun submit(task: () -> Unit) = execute(task)

    /** Runs task on the pool, beside the serial worker, for work that may block for long. */
    fun executeAsync(task: () -> Unit) {
        pool.execute(guarded(task))
    }

    /** Posts task to the main thread. */
    fun post(task: () -> Unit) {
        mainHandler.post(guarded(task))
    }

    /**
     * An alias of post.
     */
    fun postToMain(task: () -> Unit) = post(task)

    /**
     * Runs task on the worker after delay. A task that returns true is run again after the same
     * delay; any other result, Unit included, ends it.
     */
    fun schedule(delay: Duration, task: () -> Any?) {
        worker.schedule(delay) {
            // Each run that returns true schedules a fresh delayed task, so runs are spaced by
            // delay after each one ends, not at a fixed rate.
            if (task() == true) schedule(delay, task)
        }
    }

    /**
     * task returns Unit, which is never true, so it runs exactly once.
     */
    fun delay(delay: Duration, task: () -> Unit) = schedule(delay, task)

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** The serial queue with this name, created on first use. */
    fun get(name: String): SerialQueue = queues.computeIfAbsent(name) { SerialQueue(it) }

    /** A new private serial queue. */
    fun create(): SerialQueue = SerialQueue("queue-${queues.size}-${System.nanoTime()}")
}

/**
 * Every Throwable, errors included, is caught and reported, so a scheduled executor does not
 * cancel the task silently.
 */
internal fun guarded(task: () -> Unit) = Runnable {
    try {
        task()
    } catch (t: Throwable) {
        ErrorReporter.report(t)
    }
}

/**
 * Daemon threads do not keep the process alive at exit.
 */
private fun threads(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }
