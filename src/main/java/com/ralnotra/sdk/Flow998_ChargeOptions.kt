/*
 * Carries a charge's product id plus an optional ext string, which defaults to null.
 */
package com.ralnotra.sdk

data class Flow998_ChargeOptions @JvmOverloads constructor(
    val productId: String,
    val ext: String? = null
)
