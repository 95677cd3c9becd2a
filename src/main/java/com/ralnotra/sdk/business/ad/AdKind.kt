/*
 * Enumerates three ad kinds: Reward, Inter and AdOpen.
 */
package com.ralnotra.sdk.business.ad

enum class AdKind {
    Reward,
    Inter,
    AdOpen,
    ;
}
