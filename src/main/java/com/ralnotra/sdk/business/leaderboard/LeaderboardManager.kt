/*
 * Handles leaderboard events from the SDK event bus: submitting a score, syncing the player's
 * profile fields and paging through leaderboard queries. Each of these ends in a POST through
 * ApiRequests.sendRedirectRequest to a proxygo leaderboard path. Paging state lives in
 * queryOffsets, keyed by query type, and onQueryInit must fill it before onQuery can run for that
 * type. Query responses travel back through a callback registered on the handler context, which
 * advances the stored offsets and then sends the result on the EventBus. Profile fields are sent
 * only when they differ from copies stored per uid, and those copies are written only after the
 * server accepts the update.
 */
package com.ralnotra.sdk.business.leaderboard

import com.ralnotra.sdk.Flow998_DataLbQuery
import com.ralnotra.sdk.Flow998_LbQueryInitOptions
import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.LazyValue
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.serialization.json.JsonObject

class LeaderboardManager : EventHandler {

    data class UserInfoData(
        val name: String?,
        val photo: String?,
        val country: String?,
    )

    /**
     * Options for one query type plus its two paging cursors; both cursors stay null until the
     * first successful query for that type.
     */
    data class QueryOffset(val options: Flow998_LbQueryInitOptions) {
        var firstOffset: String? = null
        var lastOffset: String? = null
    }

    companion object {
        private val logger = Logger(LeaderboardManager::class)
    }

    /**
     * Listens to no events; the class only handles the ones bound below.
     */
    override val listeners: List<EventDefinition<*>>
        get() = listOf()

    /**
     * Score, user info and query are registered with dependsOn(Login); query init is not, so
     * options can be set up independently of Login.
     */
    override val eventHandlers: List<EventRegistration<*, *>>
        get() = listOf(
            EventBinding(FlowEvent.LeaderboardScore.ordinal, ::onScore)
                .dependsOn(FlowEvent.Login.ordinal),
            EventCallHandler(FlowEvent.LeaderboardUserInfo.ordinal, ::callUserInfo)
                .dependsOn(FlowEvent.Login.ordinal),
            EventBinding(FlowEvent.LeaderboardQueryInit.ordinal, ::onQueryInit),
            EventCallHandler(FlowEvent.LeaderboardQuery.ordinal, ::onQuery)
                .dependsOn(FlowEvent.Login.ordinal),
        )

    /**
     * One entry per query type; onQueryInit overwrites any existing entry, so it also resets that
     * type's cursors.
     */
    private val queryOffsets = mutableMapOf<Flow998_LbQueryInitOptions.Type, QueryOffset>()

    private fun onScore(eventId: Int, score: Int, ctx: EventHandlerContext) {
        val sdkState = SdkState
        val appConfig = sdkState.appConfig
        if (!appConfig.isLeaderboardEnabled) {
            logger.debug { "onScore not support leaderboard" }
            return
        }
        // Zero and negative scores are dropped without a request.
        if (score <= 0) {
            logger.debug { "onScore score <= 0 - $score" }
            return
        }
        val deviceInfo = sdkState.deviceInfo
        // The score and device id are joined with "_^", so a score of 150 becomes "150_^" followed
        // by the did.
        val data = "${score}_^${deviceInfo.did}"
        ApiRequests.sendRedirectRequest(
            "/proxygo/sdk/leaderboard/user",
            LeaderboardSync.redirect,
            HttpRequest("POST", ""),
            mapOf("score" to LazyValue(data)),
            flags = 4
        ) { errorCode, _, _ ->
            if (errorCode != null) {
                // Failure is only logged, and score submission sends no result on the bus in
                // either case.
                logger.error { "updateScore fail" }
            }
        }
    }

    private fun callUserInfo(eventId: Int, userInfo: UserInfoData, ctx: EventHandlerContext) {
        val appConfig = SdkState.appConfig
        if (!appConfig.isLeaderboardEnabled) {
            logger.debug { "callUserInfo not support leaderboard" }
            // With leaderboards disabled the call still reports success, and nothing is sent.
            EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal)
            return
        }
        // Requires a uid from the login SDK; the !! throws if there is none.
        val uid = SdkState.loginSdk.getUid()!!
        val data = mutableMapOf<String, String>()
        if (!userInfo.name.isNullOrEmpty()) {
            val oName = StorageProvider.getStorage(Storage.Default)
                .getString(StorageKeys.displayNameKey(uid))
            // A field is sent only if it differs from the stored copy: stored "Ann" with new "Ann"
            // is skipped, while new "Bo" is sent. Null or empty incoming values are never sent.
            if (oName.isNullOrEmpty() || oName != userInfo.name) {
                data["displayname"] = userInfo.name
            }
        }
        if (!userInfo.photo.isNullOrEmpty()) {
            val oPhoto = StorageProvider.getStorage(Storage.Default)
                .getString(StorageKeys.photoUrlKey(uid))
            if (oPhoto.isNullOrEmpty() || oPhoto != userInfo.photo) {
                data["photourl"] = userInfo.photo
            }
        }
        if (!userInfo.country.isNullOrEmpty()) {
            val oCountry = StorageProvider.getStorage(Storage.Default)
                .getString(StorageKeys.countryKey(uid))
            if (oCountry.isNullOrEmpty() || oCountry != userInfo.country) {
                data["country"] = userInfo.country
            }
        }
        // When no field changed, success is reported without any request.
        if (data.isEmpty()) {
            logger.debug { "callUserInfo data is empty" }
            EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal)
            return
        }
        ApiRequests.sendRedirectRequest(
            "/proxygo/sdk/leaderboard/user",
            LeaderboardSync.redirect,
            HttpRequest("POST", ""),
            data,
            flags = 4
        ) { errorCode, _, _ ->
            if (errorCode != null) {
                logger.error { "updateUserInfo fail" }
                // The stored copies are left untouched here, so the same fields are sent again on
                // the next call.
                EventBus.sendResult(eventId, 0, ResultCode.Fail.ordinal)
            } else {
                logger.debug { "updateUserInfo success" }
                // Only fields that were actually sent are stored, and only after the server
                // accepts them; later calls compare against these values.
                data["displayname"]?.let { value ->
                    StorageProvider.getStorage(Storage.Default).putString(StorageKeys.displayNameKey(uid), value)
                }
                data["photourl"]?.let { value ->
                    StorageProvider.getStorage(Storage.Default).putString(StorageKeys.photoUrlKey(uid), value)
                }
                data["country"]?.let { value ->
                    StorageProvider.getStorage(Storage.Default).putString(StorageKeys.countryKey(uid), value)
                }
                EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal)
            }
        }
    }

    private fun onQueryInit(eventId: Int, options: Flow998_LbQueryInitOptions, ctx: EventHandlerContext) {
        queryOffsets[options.type] = QueryOffset(options)
    }

    private fun onQuery(eventId: Int, data: Pair<Flow998_LbQueryInitOptions.Type, Boolean>, ctx: EventHandlerContext) {
        // A type that onQueryInit has not set up fails immediately.
        val queryOffset = queryOffsets[data.first]
        if (queryOffset == null) {
            logger.warn { "onQuery should call onQueryInit before - ${data.first}" }
            EventBus.sendResult(eventId, 0, ResultCode.Fail.ordinal)
            return
        }

        // "1&" continues from the first offset, "0&" from the last; empty starts over
        val offset = if (data.second) {
            // For example, true with firstOffset "abc" gives "1&abc", while a null or empty cursor
            // gives "", which starts over.
            if (queryOffset.firstOffset.isNullOrEmpty()) "" else "1&${queryOffset.firstOffset}"
        } else {
            if (queryOffset.lastOffset.isNullOrEmpty()) "" else "0&${queryOffset.lastOffset}"
        }

        // This is registered before the request is sent; the response handler below invokes it
        // with null on any failure, or with the first offset, last offset and parsed rows.
        val callbackId = ctx.callbacks.register { _, d: Triple<String, String, List<Flow998_DataLbQuery>>?, _ ->
            if (null == d) {
                EventBus.sendResult(eventId, 0, ResultCode.Fail.ordinal)
            } else {
                // Only the offset for the requested direction is advanced, so paging one way
                // leaves the other end of the window untouched; a query from an empty offset
                // sets both ends.
                if (data.second || offset.isEmpty()) {
                    queryOffset.firstOffset = d.first
                }
                if (!data.second || offset.isEmpty()) {
                    queryOffset.lastOffset = d.second
                }
                EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal, d.third)
            }
        }

        // The page size and the number of users before come from the options saved by onQueryInit;
        // "data" is always sent as null.
        val body = mapOf(
            "limit" to queryOffset.options.size,
            "user_before" to queryOffset.options.numOfBeforeUser,
            "type" to queryOffset.options.type.name,
            "offset" to offset,
            "data" to null
        )
        ApiRequests.sendRedirectRequest(
            "/proxygo/sdk/leaderboard/query",
            LeaderboardSync.redirect,
            HttpRequest("POST", ""),
            body,
            flags = 4
        ) { errorCode, r, _ ->
            if (null != errorCode) {
                // A transport or server error is reported as a failed query.
                EventBus.invokeCallback(callbackId, null)
                return@sendRedirectRequest
            }
            // When there is no error code, both the response and its JSON body are assumed to be
            // present.
            val rootJson = r!!.getJsonBody()!!
            val content = JsonUtil.getJsonObject(rootJson, "content")
            if (null == content) {
                ErrorReporter.report(
                    ErrorInfo("leaderboardQuery content null", data.first.toString())
                )
                EventBus.invokeCallback(callbackId, null)
                return@sendRedirectRequest
            }
            val firstOffset = JsonUtil.getString(content, "firstOffset")
            val lastOffset = JsonUtil.getString(content, "lastOffset")
            // Both cursors are required; if either is missing or empty, the whole page fails even
            // when rows are present.
            if (firstOffset.isNullOrEmpty() || lastOffset.isNullOrEmpty()) {
                ErrorReporter.report(
                    ErrorInfo("leaderboardQuery content[firstOffset/lastOffset] empty", data.first.toString())
                )
                EventBus.invokeCallback(callbackId, null)
                return@sendRedirectRequest
            }
            val ja = JsonUtil.getJsonArray(content, "data")
            if (null == ja) {
                ErrorReporter.report(
                    ErrorInfo("leaderboardQuery content[data] null", data.first.toString())
                )
                EventBus.invokeCallback(callbackId, null)
                return@sendRedirectRequest
            }
            // A missing data array fails the query, while an empty array yields an empty list that
            // is still a success.
            val list = mutableListOf<Flow998_DataLbQuery>()
            for (j in ja) {
                // Elements that are not JSON objects, or for which parseQuery returns null, are
                // skipped by continue, so the list can be shorter than the array.
                list.add((j as? JsonObject)?.let { LeaderboardSync.parseQuery(it) } ?: continue)
            }
            // Hands the cursors and rows to the callback above, which updates queryOffset and
            // sends the list as the result.
            EventBus.invokeCallback(callbackId, Triple(firstOffset, lastOffset, list))
        }
    }
}
