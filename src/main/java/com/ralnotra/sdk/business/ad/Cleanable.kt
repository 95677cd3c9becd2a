/*
 * A contract with one method, release, that takes no arguments.
 */
package com.ralnotra.sdk.business.ad

interface Cleanable {
    fun release()
}
