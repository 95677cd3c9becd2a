/*
 * Gives each ad kind a base for its event ids and posts preload and show events for reward,
 * app-open and interstitial ads through TaskExecutor. An event id is that base plus a VideoAdEvent
 * ordinal. The first lookup of a kind's base takes the next free base, then creates a handler,
 * registers it on EventBus and adds it to cleanables. After scheduleFlush, FlushAllTask releases
 * every handler in cleanables on a timer. Request keys join the SDK start time to an atomic
 * counter.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventMessage
import com.ralnotra.sdk.common.executor.TaskExecutor
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

/**
 * 广告管理静态方法
 */
object AdManager {

    const val AD_TYPE_BANNER = "4"

    const val AD_TYPE_APP_OPEN = "1"

    const val AD_TYPE_INTERSTITIAL = "3"

    const val AD_TYPE_REWARDED = "6"

    /**
     * 下一个待分配的广告事件id基数
     */
    private var nextUnionBase = 1000

    /**
     * 激励视频广告事件发送器的事件id
     */
    var rewardUnionId: Int? = null

    /**
     * adOpen 广告事件发送器的id
     */
    var adOpenUnionId: Int? = null

    /**
     * 插屏广告事件发送器的id
     */
    var interUnionId: Int? = null

    /**
     * 广告请求自增
     */
    private val requestSequence: AtomicInt = atomic(0)

    /**
     * 定时释放任务是否已安排
     */
    private val flushScheduled: AtomicBoolean = atomic(false)

    /**
     * 已注册的广告事件处理器
     */
    val cleanables = mutableListOf<Cleanable>()

    /**
     * 请求标识：SdkState.startTimeMillis、下划线和自增序号组成
     */
    fun nextRequestKey(): String {
        // Example: with startTimeMillis 5000, successive calls return "5000_0", "5000_1" and so
        // on, because getAndIncrement returns the value before incrementing.
        return "${SdkState.startTimeMillis}_${requestSequence.getAndIncrement()}"
    }

    /**
     * This delegates to the unionId extension, so the first call for a kind also allocates its
     * base and registers its handler.
     */
    fun unionId(kind: AdKind): Int {
        return kind.unionId
    }

    /**
     * 获取不同类型广告事件id基数
     * 广告事件id 等于 广告板块基数 加上 具体事件id
     * 具体事件id参照 VideoAdEvent 定义
     * 首次获取时分配基数，并注册对应的事件处理器
     */
    val AdKind.unionId: Int
        get() = when (this) {
            // Bases go to kinds in the order they are first used. For example, Reward first gets
            // 1000, then AdOpen gets 1020 and Inter gets 1040. Adding the handler to cleanables
            // lets FlushAllTask release it later.
            AdKind.Reward -> rewardUnionId ?: run {
                allocateUnionBase().also {
                    rewardUnionId = it

                    val videoEventHandler = VideoEventHandler(it)

                    EventBus.get().register(videoEventHandler)

                    cleanables += videoEventHandler
                }
            }
            // This follows the Reward branch, but stores the base in adOpenUnionId and registers
            // an AppOpenVideoHandler.
            AdKind.AdOpen -> adOpenUnionId ?: run {
                allocateUnionBase().also {
                    adOpenUnionId = it

                    val appOpenVideoHandler = AppOpenVideoHandler(it)

                    EventBus.get().register(appOpenVideoHandler)

                    cleanables += appOpenVideoHandler
                }
            }
            // This follows the Reward branch, but stores the base in interUnionId and registers a
            // VideoAdHandler.
            AdKind.Inter -> interUnionId ?: run {
                allocateUnionBase().also {
                    interUnionId = it

                    val videoAdHandler = VideoAdHandler(it)

                    EventBus.get().register(videoAdHandler)

                    cleanables += videoAdHandler
                }
            }
        }

    /**
     * 基数自增20
     */
    fun allocateUnionBase(): Int {
        // Each base reserves 20 consecutive ids, so 1000 covers 1000 to 1019. Two kinds' ids stay
        // apart only while the ordinal added to a base is below 20.
        val base = nextUnionBase

        nextUnionBase = base + 20

        return base
    }

    /**
     * 只安排一次：10分钟后起每10分钟对所有已注册的处理器调用 release
     */
    fun scheduleFlush() {
        // The flag is never reset, so only the first call ever schedules the task. Later calls do
        // nothing, even after the task has run.
        // Once scheduled, the task repeats every ten minutes, since FlushAllTask returns true.
        if (flushScheduled.compareAndSet(false, true)) {
            // The first run happens ten minutes after this call.
            TaskExecutor.schedule(10.0.toDuration(DurationUnit.MINUTES), FlushAllTask)
        }
    }

    /**
     * The banner height is the second element of the pair returned by MaxBannerAdapter.getSize.
     */
    val bannerHeightPx: Int
        get() = MaxBannerAdapter.getSize().second

    /**
     * Matching is exact and case-sensitive. Any other name, including "AdMob", maps to 5.
     */
    fun platformCode(platformName: String): Int {
        return when (platformName) {
            "huawei" -> 6
            "mtg" -> 9
            "is" -> 8
            "admob" -> 7
            else -> 5
        }
    }

    /**
     * With a Reward base of 1000, the event id is 1000 plus the VideoPreload ordinal. The callback
     * fn goes with data inside EventMessage. Because the base is resolved inside the executor, the
     * Reward handler may be registered on that thread on first use.
     */
    fun <T> dispatchRewardPreload(data: AdBase.ShowStatus, fn: (Int, String?, T) -> Unit) {
        TaskExecutor.execute {
            val eventId = VideoAdEvent.VideoPreload.ordinal + unionId(AdKind.Reward)

            EventBus.get().post(EventMessage(eventId, data, fn))
        }
    }

    /**
     * 在执行器中分发激励视频展示事件
     */
    fun dispatchRewardShow(data: AdBase.ShowOptions) {
        // A show posts data without a callback, under the VideoShow ordinal plus the Reward base.
        TaskExecutor.execute {
            EventBus.get().post(VideoAdEvent.VideoShow.ordinal + unionId(AdKind.Reward), data)
        }
    }

    /**
     * This works like the reward preload, but uses the AdOpen base and its handler.
     */
    fun <T> dispatchAdOpenPreload(data: AdBase.ShowStatus, fn: (Int, String?, T) -> Unit) {
        TaskExecutor.execute {
            val eventId = VideoAdEvent.VideoPreload.ordinal + unionId(AdKind.AdOpen)

            EventBus.get().post(EventMessage(eventId, data, fn))
        }
    }

    fun dispatchAdOpenShow(data: AdBase.ShowOptions) {
        TaskExecutor.execute {
            EventBus.get().post(VideoAdEvent.VideoShow.ordinal + unionId(AdKind.AdOpen), data)
        }
    }

    /**
     * This works like the reward preload, but uses the Inter base and its handler.
     */
    fun <T> dispatchInterPreload(data: AdBase.ShowStatus, fn: (Int, String?, T) -> Unit) {
        TaskExecutor.execute {
            val eventId = VideoAdEvent.VideoPreload.ordinal + unionId(AdKind.Inter)

            EventBus.get().post(EventMessage(eventId, data, fn))
        }
    }

    fun dispatchInterShow(data: AdBase.ShowOptions) {
        TaskExecutor.execute {
            EventBus.get().post(VideoAdEvent.VideoShow.ordinal + unionId(AdKind.Inter), data)
        }
    }
}
