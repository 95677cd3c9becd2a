package com.ralnotra.sdk.business.ad

/**
 * Releases every handler that AdManager has registered up to the moment it runs.
 */
object FlushAllTask : () -> Boolean {

    override fun invoke(): Boolean {
        for (l in AdManager.listeners) l.release()

        return true
    }
}
