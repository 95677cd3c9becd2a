/*
 * Keeps two persisted counters, heartbeat and rewarded, in a lazily created singleton. Each
 * counter is read once from Storage into an atomic int and written back after every increment.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.storage.Storage
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

class SessionCounters {

    companion object {
        private val instanceLazy = lazy { SessionCounters() }
        val instance: SessionCounters get() = instanceLazy.value
    }

    private val heartbeatCounterLazy = lazy {
        // Storage must already be initialised when the counter is first read, or the !! throws.
        atomic(Storage.instance!!.getInt("m_heartbeat1"))
    }
    val heartbeatCounter: AtomicInt by heartbeatCounterLazy

    private val rewardedCounterLazy = lazy {
        atomic(Storage.instance!!.getInt("m_rewarded"))
    }
    val rewardedCounter: AtomicInt by rewardedCounterLazy

    val heartbeatCount: Int get() = heartbeatCounter.value
    fun saveHeartbeat() {
        // incrementAndGet stores the post-increment count, so 4 becomes 5 in memory and in
        // storage.
        Storage.requireInstance().putInt("m_heartbeat1", heartbeatCounter.incrementAndGet())
    }


    val rewardedCount: Int get() = rewardedCounter.value
    fun saveRewarded() {
        Storage.requireInstance().putInt("m_rewarded", rewardedCounter.incrementAndGet())
    }
}
