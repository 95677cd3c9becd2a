/*
 * Scales a Long down by a divider and prints it with two decimals.
 */
package com.ralnotra.sdk.business.charge

import java.math.BigDecimal

/**
 * With the default divider, 1_234_567 gives "1.23", rounded half up.
 */
internal fun Long.formatAmount(divider: Int = 1_000_000): String {
    // E.g. 2_500_000 gives "2.50"; scale 2 keeps trailing zeros.
    return BigDecimal((this / divider.toDouble())).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
}
