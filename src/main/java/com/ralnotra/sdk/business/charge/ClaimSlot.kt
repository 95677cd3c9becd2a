/*
 * Holds an index together with an atomic flag that records whether it has been claimed.
 */
package com.ralnotra.sdk.business.charge

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic

class ClaimSlot(val index: Int) {
    val claimed: AtomicBoolean = atomic(false)
}
