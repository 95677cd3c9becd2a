/*
 * Claims the invite reward once, guarded by the "social_invite_rewarded" storage flag. A set flag
 * gives the callback immediate success with an extra true argument. Otherwise only the device id
 * is encoded with Clock.encode and POSTed. The flag is stored only after a request with no error,
 * so a failed claim can be tried again.
 */
package com.ralnotra.sdk.business.social

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.requireInstance
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.Clock

internal class SocialInvite {

    fun claimInviteReward(callbackId: Int) {
        val storage = Storage.getInstance()!!
        if (storage.getBoolean("social_invite_rewarded")) {
            EventBus.sendResult(callbackId, true, true)
            return
        }

        val sdk = SdkState
        val url = sdk.buildServerUrl("/sdk/user/validInvite")
        val request = HttpRequest("POST", url)
        val code = Clock.encode(sdk.deviceInfo.did)
        val body = mapOf("data" to code)

        ApiRequests.sendRequest(request, body, 4, true) { error, _, _ ->

            if (error == null) {
                Storage.requireInstance().putBoolean("social_invite_rewarded", true)
                EventBus.sendResult(callbackId, true)

            } else {
                EventBus.sendResult(callbackId, false)

            }
        }
    }

}
