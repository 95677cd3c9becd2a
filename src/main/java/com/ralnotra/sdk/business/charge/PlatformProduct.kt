package com.ralnotra.sdk.business.charge

/**
 * Platform-agnostic product info.
 */
data class PlatformProduct(
    val id: String,
    val name: String,
    val money: String,
    val num: String,
    val currency: String,
    val platformData: Any
)
