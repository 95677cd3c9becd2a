/*
 * A self-rescheduling loop that runs a task on a TaskScheduler, where each result picks stop,
 * suspend or a repeat after interval. A small phase machine, guarded by the object's monitor,
 * keeps at most one cycle scheduled or running. Requests that arrive during a cycle are parked in
 * pending and applied after it.
 */
package com.ralnotra.sdk.common.executor

import com.ralnotra.sdk.common.ErrorReporter
import kotlin.time.Duration

/** What a RetryLoop cycle asks for next. */
enum class RetryCycleState {
    /** End the loop until the next start. */
    STOP,

    /** Wait, not rescheduled, until resume. */
    SUSPEND,

    /** Run again after the interval. */
    DELAY,
}

/**
 * Runs task on executor in cycles; each cycle's result decides what comes next. start only
 * starts a loop that is idle; resume also wakes a suspended one. A start or resume that arrives
 * while a cycle runs is kept and applied when the cycle ends.
 */
class RetryLoop(
    private val interval: Duration,
    private val executor: TaskScheduler,
    private val task: () -> RetryCycleState,
) {
    /**
     * IDLE and SUSPENDED mean nothing is scheduled. SCHEDULED means a cycle waits on the executor,
     * and RUNNING means task is executing.
     */
    private enum class Phase { IDLE, SCHEDULED, RUNNING, SUSPENDED }

    private var phase = Phase.IDLE
    /**
     * A start or resume delay that arrived while RUNNING, applied when that cycle ends.
     */
    private var pending: Duration? = null

    fun getInterval(): Duration = interval

    @Synchronized
    fun start(delay: Duration) {
        when (phase) {
            Phase.IDLE -> scheduleLocked(delay)
            // The first start during a run wins: a later one does not replace a delay that is
            // already pending.
            Phase.RUNNING -> pending = pending ?: delay
            else -> Unit
        }
    }

    @Synchronized
    fun resume(delay: Duration) {
        when (phase) {
            Phase.IDLE, Phase.SUSPENDED -> scheduleLocked(delay)
            // Resume replaces any pending delay, so the latest request wins.
            Phase.RUNNING -> pending = delay
            // A cycle is already queued, so a second one is not added.
            Phase.SCHEDULED -> Unit
        }
    }

    private fun scheduleLocked(delay: Duration) {
        phase = Phase.SCHEDULED
        executor.schedule(delay, ::runCycle)
    }

    /**
     * The phase change and the final decision are each taken under the lock, while task itself
     * runs without it, so start and resume never block on a long cycle.
     */
    private fun runCycle() {
        synchronized(this) { phase = Phase.RUNNING }
        val next = try {
            task()
        } catch (t: Throwable) {
            // A throwing cycle is reported and tried again like a failed one.
            ErrorReporter.report(t)
            RetryCycleState.DELAY
        }
        synchronized(this) {
            val wanted = pending
            pending = null
            // DELAY takes precedence, so a pending delay is dropped when the cycle asks to repeat.
            // A cycle that returns STOP after a resume(2s) during the run is rescheduled after 2
            // s.
            when {
                next == RetryCycleState.DELAY -> scheduleLocked(interval)
                wanted != null -> scheduleLocked(wanted)
                next == RetryCycleState.SUSPEND -> phase = Phase.SUSPENDED
                else -> phase = Phase.IDLE
            }
        }
    }
}
