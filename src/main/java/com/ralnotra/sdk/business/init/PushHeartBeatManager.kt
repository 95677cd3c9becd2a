/*
 * Tracks the app's foreground state from activity lifecycle callbacks and runs a repeating
 * heartbeat only while at least one activity is started. The first schedule comes from a direct
 * startPushHeartBeat call. When the last activity stops, the heartbeat is cancelled on the task
 * executor and its remaining delay is saved. The next activity start sends a session start and
 * reschedules the heartbeat with that saved delay, so the cycle resumes where it paused.
 */
package com.ralnotra.sdk.business.init

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ralnotra.sdk.common.executor.TaskExecutor
import io.github.aakira.napier.Napier
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.atomicfu.atomic

internal class PushHeartBeatManager private constructor() : Application.ActivityLifecycleCallbacks {

    // 用于标记是否需要重新开始心跳事件（启用后台场景）
    private val startPending = atomic(false)

    /**
     * Activities started but not yet stopped; reaching zero means the app went to the background.
     */
    private var activityCount = 0

    data class HeartBeatState(@Volatile var future: ScheduledFuture<*>? = null, var initialDelay: Long = SessionStarter.HEARTBEAT_INTERVAL) {


        /**
         * A delay of zero or less, such as an overdue run, falls back to the full interval; 12
         * seconds left means a restart fires after 12 seconds.
         */
        fun resetWithDelay(delay: Long) {
            future = null
            initialDelay = if (delay > 0) delay else SessionStarter.HEARTBEAT_INTERVAL
        }

        /**
         * Once scheduled, later restarts use the full interval unless a stop saves a remainder.
         */
        fun replaceFuture(newFuture: ScheduledFuture<*>) {
            future = newFuture
            initialDelay = SessionStarter.HEARTBEAT_INTERVAL
        }
    }

    private val heartBeatState = HeartBeatState()

    internal fun startPushHeartBeat() {

        // The unlocked check skips locking when a heartbeat is already running; the recheck under
        // the lock stops two callers from scheduling twice.
        if (heartBeatState.future != null) return
        synchronized(heartBeatState) {
            if (heartBeatState.future != null) return
            val delay = heartBeatState.initialDelay
            Napier.d { "startPushHeartBeat - initialDelay=${delay}" }
            val newFuture = TaskExecutor.scheduler.scheduleAtFixedRate(
                SessionStarter::sendHeartbeat, delay, SessionStarter.HEARTBEAT_INTERVAL, TimeUnit.SECONDS
            )
            heartBeatState.replaceFuture(newFuture)
        }
    }

    private fun startPushHeartBeatAsync() {
        TaskExecutor.submit {
            Napier.d { "startPushHeartBeatAsync" }
            startPushHeartBeat()
        }
    }

    private fun stopPushHeartBeatAsync() {
        TaskExecutor.submit {
            Napier.d { "stopPushHeartBeatAsync" }
            heartBeatState.apply {
                synchronized(this) {
                    val future = this.future
                    if (future != null) {
                        // Passing false lets a heartbeat that is already running finish.
                        if (future.cancel(false)) {
                            resetWithDelay(future.getDelay(TimeUnit.SECONDS))
                        } else {
                            // 如果取消失败，直接重置
                            resetWithDelay(0L)
                        }
                    }
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // nothing
    }


    override fun onActivityStarted(activity: Activity) {
        activityCount++
        if (activityCount > 0 && startPending.compareAndSet(true, false)) {
            SessionStarter.sendStart(true)
            startPushHeartBeatAsync()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // nothing
    }

    override fun onActivityPaused(activity: Activity) {
        // nothing
    }

    override fun onActivityStopped(activity: Activity) {
        activityCount--
        if (activityCount <= 0 && startPending.compareAndSet(false, true)) {
            stopPushHeartBeatAsync()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        // nothing
    }

    companion object {
        private val instance: Lazy<PushHeartBeatManager> = lazy { PushHeartBeatManager() }

        // 直接获取单例实例
        fun getInstance(): PushHeartBeatManager = instance.value
    }
}
