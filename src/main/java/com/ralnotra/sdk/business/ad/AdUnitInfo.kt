/*
 * Read-only reporting fields of one ad unit; it declares no behavior.
 */
package com.ralnotra.sdk.business.ad

/**
 * What ad reports need to know about one ad unit: its network, type code ("1", "3", "4", "6"),
 * unit id, request id and placement name.
 */
interface AdUnitInfo {
    val platform: String
    val adType: String
    val unionId: String
    val id: String
    val name: String
}
