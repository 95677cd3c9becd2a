/*
 * Loads the signed-in user's server-side info and applies it to the SDK's login state.
 * requestUserInfo registers a callback on the EventBus, posts the id token to /sdk/user/info, and
 * dispatches either null or the response's content paired with the request params. The callback
 * turns null into a login failure for new logins and passes content to handleContent.
 * handleContent validates an optional "data" field, then, for the current uid only, updates region
 * and country, reports success, stores the token, shows any notice and queues a leaderboard
 * update.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.business.ActivityResultRegistry
import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.leaderboard.LeaderboardManager
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.SdkInfo
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.serialization.json.JsonObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * eventId is the flow event passed to handleLoginFail and handleLoginSuccess.
 */
class UserInfoLoader(private val manager: LoginEventHandler, private val eventId: Int) {
    companion object {
        private val logger = Logger(UserInfoLoader::class)
    }

    /**
     * Defaults the event id to the Login event's ordinal.
     */
    constructor(manager: LoginEventHandler) : this(manager, FlowEvent.Login.ordinal)

    /**
     * isNew decides whether the outcome is reported to the manager; when it is false, a failed
     * request produces no callback to the manager at all.
     */
    fun requestUserInfo(userId: String, idToken: String?, isNew: Boolean) {
        logger.log { ("request start,uid=" + userId) }
        // An Int.MAX_VALUE delivery limit keeps the callback registered for every dispatch to this
        // id.
        val callbackId = EventBus.instance().register(Int.MAX_VALUE) { _, result: Pair<JsonObject, Map<String, Any?>>?, _ ->
            if (result == null) {
                if (isNew) {
                    manager.handleLoginFail(eventId = eventId)
                }
            } else {
                handleContent(userId, isNew, result.first, result.second)
            }
        }
        val request = HttpRequest("POST", SdkState.buildServerUrl("/sdk/user/info"), Int.MAX_VALUE)
        ApiRequests.sendRequest(
            request,
            mapOf("id_token" to idToken, "type" to "login", "channel" to SdkInfo.channel),
            7,
            isNew,
        ) { error, response, params ->
            if (error != null) {
                EventBus.dispatch(callbackId, null)
            } else {
                val json = response!!.getJsonBody()!!
                val content = JsonUtil.getObject(json, "content")
                if (content == null) {
                    ErrorReporter.report(ErrorInfo("requestUserInfo_fail", "content empty"))
                    EventBus.dispatch(callbackId, null)
                } else {
                    // params are the request parameters handed back by sendRequest; handleContent
                    // reads "time" from them.
                    EventBus.dispatch(callbackId, Pair(content, params))
                }
            }
        }
    }


    fun handleContent(uid: String, isNew: Boolean, data: JsonObject, params: Map<String, Any?>) {
        logger.log { "handleContent,content=" + data }
        val obfuscateData = JsonUtil.getString(data, "data")
        // check
        if (obfuscateData != null) {
            // If "time" is absent, toString on null gives the string "null", which is then
            // compared like any other value.
            val timeStr = params["time"].toString()
            val decoded = ApiRequests.parseEncodedList(obfuscateData)
            logger.log { "handleContent,content[data]=" + decoded }
            // Example with time "42": a decoded list of ["42","1"] or ["42"] passes, because a
            // missing second item defaults to "1"; ["42","0"], ["41","1"] or an empty list fail.
            if (decoded.getOrNull(0) != timeStr || decoded.getOrElse(1) { "1" } != "1") {
                ErrorReporter.report(ErrorInfo("userInfoHandleContent_fail", "data[status]!=1"))
                logger.warn { "exit" }
                // The process exit runs on the executor after 3 seconds; the return below skips
                // every later step, so neither login success nor failure is reported.
                TaskExecutor.schedule(3.0.toDuration(DurationUnit.SECONDS)) {
                    System.exit(1)
                }
                return
            }
        }
        // A response for a uid that is no longer signed in is dropped before any state changes;
        // for a new login this means no success is signalled.
        if (uid != SdkState.loginSdk.getUid()) {
            return
        }
        val regionStr = JsonUtil.getString(data, "api_region").orEmpty()
        val countryStr = JsonUtil.getString(data, "country").orEmpty()
        // Region and country are applied only when the region is non-empty, and the display-name
        // event fires only when trySetRegionCountry reports a change.
        if (regionStr.isNotEmpty()) {
            val changed = SdkState.loginSdk.trySetRegionCountry(regionStr, countryStr)
            if (changed) {
                EventBus.dispatch(
                    FlowEvent.DisplayNameUpdate.ordinal,
                    UpdateManager.DisplayNameUpdateData(
                        UserProfile.stripFriendPrefix(uid),
                        SdkState.loginSdk.toDisplayName(),
                    ),
                )
            }
        }
        if (isNew) {
            // Success is reported after region and country have been applied, so handlers see the
            // updated values.
            manager.handleLoginSuccess(eventId)
        }
        JsonUtil.getString(data, "token")?.let {
            // An empty token leaves the stored encoded uid as it was.
            if (it.isNotEmpty()) {
                SdkState.loginSdk.setEncodedUid(it)
            }
        }
        val notice = JsonUtil.getString(data, "notice")
        // The flag defaults to 0, and only the exact value 1 forces the notice.
        val forceNotice = JsonUtil.getLong(data, "is_force_notice", 0) == 1L
        if (!notice.isNullOrEmpty()) {
            ActivityResultRegistry.showNotice(notice, forceNotice)
        }

        // 更新排行榜用户信息
        TaskExecutor.execute {
            // The leaderboard post runs on the executor, reads display name, photo and country
            // when it runs, and its result is only logged.
            EventBus.post<Any>(
                FlowEvent.LeaderboardUserInfo.ordinal,
                LeaderboardManager.UserInfoData(
                    SdkState.loginSdk.getDisplayName(),
                    SdkState.loginSdk.getPhotoUrl(),
                    SdkState.loginSdk.getCountry(),
                ),
            ) { ret, _, _ ->
                logger.log { "update lb user, ret - " + ret }
            }
        }
    }
}
