/*
 * Splits a "^"-separated string into up to four optional positional fields.
 */
package com.ralnotra.sdk.business.charge

class PurchaseData(source: String?) {
    private val _params: List<String> = source?.let {
        // A source that is null or starts with ",1" yields no fields, so every property is null.
        if (it.startsWith(",1"))
            emptyList()
        else
            it.split("^")
    } ?: emptyList()

    /**
     * Fields are positional; for example, "a^b^c" gives tag a, hashKey b and appId c, with tail
     * null. Any segment after the fourth is ignored.
     */
    val tag: String?=if (_params.isNotEmpty()) _params[0] else null
    val hashKey: String?=if (_params.size > 1) _params[1] else null
    val appId: String?=if (_params.size > 2) _params[2] else null
    val tail: String?=if (_params.size > 3) _params[3] else null
}
