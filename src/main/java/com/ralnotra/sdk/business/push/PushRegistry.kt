/*
 * Queues blocks that need FirebaseAnalytics in a singleton. Both methods synchronize on the
 * instance, so register and clear never interleave.
 */
package com.ralnotra.sdk.business.push

import com.google.firebase.analytics.FirebaseAnalytics
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter

/**
 * Runs blocks against Firebase Analytics. Blocks registered before a context is bound wait for
 * the next register call that has one; [clear] drops them.
 */
class PushRegistry private constructor() {
    private val pending = mutableListOf<(FirebaseAnalytics) -> Unit>()

    @Synchronized
    fun register(block: (FirebaseAnalytics) -> Unit) {
        // The block is added before the context check so it survives the early return. The next
        // register call that has a bound context runs every pending block, oldest first, and then
        // empties the list.
        pending += block
        val context = ActivityHolder.applicationContext ?: return
        val analytics = FirebaseAnalytics.getInstance(context)
        // A failing block is reported, and the remaining blocks still run.
        pending.forEach { runCatching { it(analytics) }.onFailure { e -> ErrorReporter.report(e) } }
        pending.clear()
    }

    @Synchronized
    fun clear() {
        pending.clear()
    }

    companion object {
        private val instance = PushRegistry()

        fun getInstance(): PushRegistry = instance
    }
}
