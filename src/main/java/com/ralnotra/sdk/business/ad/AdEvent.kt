/*
 * Holds one ad event's network, placement and optional revenue data.
 */
package com.ralnotra.sdk.business.ad

class AdEvent(
    val network: String,
    val placement: String,
    val revenue: Double? = null,
    val precision: String? = null,
    val currency: String = "USD",
) {
    /**
     * Only "flow" events split by placement, e.g. placement "a" gives "flow_a"; other networks key
     * by name alone.
     */
    val sourceKey: String
        get() = if (network == "flow") {
            "flow_$placement"
        } else {
            network
        }

    override fun toString(): String {
        return "network=$network,placement=$placement,revenue=$revenue,precision=$precision,currencyCode=$currency"
    }
}
