/*
 * Binds the device to referral data once, using the "social_bound" storage flag. If the flag is
 * set, the callback gets success at once with an extra true argument. Otherwise the campaign, sub
 * value, media source and device id are joined, encoded with Clock.encode and POSTed with type 2.
 * The flag is set only after a request succeeds, so a failed bind is retried on the next call.
 */
package com.ralnotra.sdk.business.social

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.init.ReferralParams
import com.ralnotra.sdk.business.requireInstance
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.Clock

internal class SocialBinder {

    fun bindAccount(conv: ReferralParams, callbackId: Int) {
        val storage = Storage.getInstance()!!
        if (storage.getBoolean("social_bound")) {
            EventBus.sendResult(callbackId, true, true)
            return
        }

        val sdk = SdkState
        val url = sdk.buildServerUrl("/sdk/user/bind")
        val request = HttpRequest("POST", url)

        // Example: campaign "c", sub "s", media "m" and did "d" give "c,s,m,d".
        val combined = buildString {
            append(conv.campaignValue)
            append(',').append(conv.afSub1Value)
            append(',').append(conv.mediaSourceName)
            append(',').append(sdk.deviceInfo.did)
        }
        val code = Clock.encode(combined)
        val body = mapOf(
            "data" to code,
            "type" to 2
        )

        // Only a null error counts as success; the other callback arguments are ignored.
        ApiRequests.sendRequest(request, body, 4, true) { error, _, _ ->
            if (error == null) {
                Storage.requireInstance().putBoolean("social_bound", true)
                EventBus.sendResult(callbackId, true)
            } else {
                EventBus.sendResult(callbackId, false)
            }
        }
    }
}
