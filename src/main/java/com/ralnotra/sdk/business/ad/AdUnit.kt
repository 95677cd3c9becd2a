/*
 * Describes one ad unit. Each instance takes a new id from AdManager.nextRequestKey when
 * constructed. Its name starts empty until setName stores one atomically.
 */
package com.ralnotra.sdk.business.ad

import kotlinx.atomicfu.atomic

class AdUnit(
    platformName: String,
    override val adType: String,
    override val unionId: String,
): AdUnitInfo {
    override val platform: String = platformName
    override val id: String = AdManager.nextRequestKey()

    private val nameRef = atomic("")
    override val name: String
        get() = nameRef.value

    fun setName(value: String) {
        nameRef.value = value
    }
}
