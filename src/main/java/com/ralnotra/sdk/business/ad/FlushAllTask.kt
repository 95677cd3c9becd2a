package com.ralnotra.sdk.business.ad

/**
 * Releases every handler that AdManager has registered up to the moment it runs.
 * Returning true makes TaskExecutor repeat it, so it runs every ten minutes.
 */
object FlushAllTask : () -> Boolean {

    override fun invoke(): Boolean {
        for (l in AdManager.cleanables) l.release()

        return true
    }
}
