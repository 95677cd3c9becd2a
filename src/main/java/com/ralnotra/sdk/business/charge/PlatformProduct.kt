package com.ralnotra.sdk.business.charge

/**
 * Platform-agnostic product info.
 */
data class PlatformProduct(
    val productId: String,
    val productName: String,
    val displayPrice: String,
    val currencyCode: String,
    val priceValue: String,
    val platformData: Any
)
