/*
 * Holds four attribution strings kept as one comma-separated value, in the order afSub2, campaign,
 * afSub1, mediaSource. toString writes that order and parse reads it back.
 */
package com.ralnotra.sdk.business.init

/**
 * Attribution parameters: media source, campaign and two sub parameters.
 */
data class ReferralParams(
    private val mediaSource: String,
    private val campaign: String,
    private val afSub1: String,
    private val afSub2: String,
) {
    val afSub1Value: String get() = afSub1
    val afSub2Value: String get() = afSub2
    val campaignValue: String get() = campaign

    /**
     * Exact matches only, so "Invite" or an empty source gives 0.
     */
    val sourceType: Int get() = when (mediaSource) {
        "invite" -> 1
        "share" -> 2
        else -> 0
    }

    val mediaSourceName: String get() = mediaSource

    override fun toString(): String = "$afSub2,$campaign,$afSub1,$mediaSource"

    companion object {
        fun parse(raw: String): ReferralParams? {
            // limit 4 puts any extra commas into the last part. "a,b,c,d,e" gives mediaSource
            // "d,e". Fewer than four parts returns null.
            val parts = raw.split(",", limit = 4)
            return if (parts.size == 4) {
                ReferralParams(mediaSource = parts[3], campaign = parts[1], afSub1 = parts[2], afSub2 = parts[0])
            } else null
        }
    }
}
