/*
 * Holds an account type and token, with a channel that is never empty: null or "" becomes
 * "default".
 */
package com.ralnotra.sdk.business.social

class SocialAccount(val type: String, channel: String?, val token: String?) {

    val channel: String?

    constructor(type: String) : this(type, null, null)

    init {
        this.channel = if (channel == null || channel.isEmpty()) "default" else channel
    }
}
