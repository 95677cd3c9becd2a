/*
 * Formats amounts as decimal text. BigDecimal.valueOf keeps 2.345 exact, so with 2 digits it
 * rounds half-up to 2.35. toPlainString prints 10.0 as "10", not "1E+1".
 */
package com.ralnotra.sdk.common.util

import java.math.BigDecimal
import java.math.RoundingMode

object RevenueFormatter {
    /** value rounded half-up to at most digits decimals, without trailing zeros: 2.50 -> "2.5". */
    fun format(value: Double, digits: Int): String =
        BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
