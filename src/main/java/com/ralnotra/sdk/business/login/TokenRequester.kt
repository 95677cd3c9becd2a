/*
 * Fetches a sign-in token from the server's /sdk/user/token endpoint and hands the parsed result
 * to the caller's callback. requestToken first registers fn with the EventBus to get an id, then
 * sends the request. Each branch of the response handler ends in one EventBus.dispatch with that
 * id, so fn receives either null or a Data built from the response's "content" object.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.JsonUtil

class TokenRequester {

    /**
     * fn gets null on transport failure, missing "content" or a missing firebase_custom_token. One
     * value is both the callback's delivery limit and the request's maxAttempts.
     */
    fun requestToken(userId: String, maxAttempts: Int, fn: (Data?) -> Unit) {
        val callbackId = EventBus.instance().register(maxAttempts) { _, result: Data?, _ ->
            fn(result)
        }
        val request = HttpRequest("POST", SdkState.buildServerUrl("/sdk/user/token"), maxAttempts)
        ApiRequests.sendRequest(request, mapOf(), 7) { error, response, _ ->
            if (error != null) {
                EventBus.dispatch(callbackId, null)
            } else {
                // When error is null the response is assumed to carry a JSON body; both non-null
                // assertions throw if it does not.
                val json = response!!.getJsonBody()!!
                val content = JsonUtil.getObject(json, "content")
                if (content == null) {
                    ErrorReporter.report(ErrorInfo("HandlerUserToken_fail", "content empty"))
                    EventBus.dispatch(callbackId, null)
                } else {
                    // Region and country fall back to empty strings and time to 0, so only the
                    // custom token decides between null and Data; e.g. content
                    // {"firebase_custom_token":"t"} yields Data("", "", "t", 0).
                    val region = JsonUtil.getString(content, "api_region").orEmpty()
                    val country = JsonUtil.getString(content, "country").orEmpty()
                    val customToken = JsonUtil.getString(content, "firebase_custom_token")
                    val time  =  JsonUtil.getLong(content, "time") ?: 0L
                    if (customToken == null) {
                        // The whole content object is appended to the report message.
                        ErrorReporter.report(ErrorInfo("HandlerUserToken_fail", "content[firebase_custom_token] empty," + content))
                        EventBus.dispatch(callbackId, null)
                    } else {
                        EventBus.dispatch(callbackId, Data(region, country, customToken, time))
                    }
                }
            }
        }
    }

    data class Data(
        val region: String,
        val country: String,
        val customToken: String,
        val time: Long
    )
}
