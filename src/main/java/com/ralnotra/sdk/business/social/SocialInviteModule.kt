/*
 * Handles four social-invite flow events, each of which may run only after Login, and turns server
 * or helper results into a success or fail post on the caller's event id. Each handler registers a
 * callback on the handler context, starts asynchronous work, and has that work post either a
 * parsed value or null/false to the callback id; the callback then posts the final result.
 * Creating an invite takes two steps: fetch invite info, then hand off to inviteStore. The invite
 * count is cached per type for ten seconds in recentInvites, and SocialFrom waits for the
 * AFConversion event before it looks up a bound invite code.
 */
package com.ralnotra.sdk.business.social

import com.ralnotra.sdk.Flow998_DataSocialFrom
import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.init.ReferralParams
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventCallHandler
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDefinition
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.ErrorMapper
import com.ralnotra.sdk.common.util.JsonUtil

class SocialInviteModule : EventHandler {

    /**
     * No listeners are declared; callSocialFrom subscribes to AFConversion directly through
     * EventBus instead.
     */
    override val listeners: List<EventDefinition<*>> get() {
        return emptyList()
    }

    override val eventHandlers: List<EventRegistration<*, *>> get() {
        // All four need Login alone; SocialFrom asks for AFConversion itself (callSocialFrom).
        return listOf(
            EventCallHandler(
                FlowEvent.SocialInvite.ordinal,
                ::callSocialInvite
            ).withDependencies(
                FlowEvent.Login.ordinal
            ),
            EventCallHandler(
                FlowEvent.SocialInviteCount.ordinal,
                ::callSocialInviteCount
            ).withDependencies(
                FlowEvent.Login.ordinal
            ),
            EventCallHandler(
                FlowEvent.SocialFrom.ordinal,
                ::callSocialFrom
            ).withDependencies(
                FlowEvent.Login.ordinal,
            ),
            EventBinding(
                FlowEvent.SocialInviteReward.ordinal,
                ::callSocialInviteReward
            ).withDependencies(
                FlowEvent.Login.ordinal
            )
        )
    }

    /**
     * Built with a reference to this module; callSocialInvite uses it for the second step of
     * invite creation.
     */
    private val inviteStore = InviteCache(this)

    /**
     * Logs the invite with type and channel, then requests invite info. A valid reply is split
     * into a pair that selects the fb or other invite path; a missing or bad reply, or a failed
     * second step, ends in Fail on id.
     */
    fun callSocialInvite(id: Int, cache: SocialAccount, ctx: EventHandlerContext) {
        val sdk = SdkState
        sdk.eventReporter.logEvent(
            "invite",
            mapOf("tab_a" to cache.type, "tab_b" to cache.channel)
        )

        // Registered before the request is sent so the response handler has an id to post to; a
        // null pair means the info step failed.
        val join = ctx.callbacks.register { _, ret: Pair<String, String>?, _ ->
            if (ret == null) {
                EventBus.post(id, 0, ResultCode.Fail.ordinal)
            } else {

                // Result of the second step: only a value of 1 maps to Success, and any other
                // value maps to Fail.
                val cInvCreInvitationEtcb = EventBus.register { _, dataJoin: Int, _ ->
                    if (dataJoin == 1) {
                        EventBus.post(id, 1, ResultCode.Success.ordinal)
                    } else {
                        EventBus.post(id, 0, ResultCode.Fail.ordinal)
                    }
                }

                // The literal is on the left, so a null type falls to the other-invite path
                // instead of throwing.
                val isFb = "fb" == cache.type
                if (isFb) {
                    inviteStore.inviteByFb(
                        ret.first,
                        ret.second,
                        cInvCreInvitationEtcb
                    )
                } else {
                    inviteStore.inviteByOther(
                        ret.first,
                        ret.second,
                        cInvCreInvitationEtcb
                    )
                }
            }
        }

        val request = HttpRequest(
            "POST",
            sdk.buildRegionUrl("/sdk/user/inviteInfo")
        )

        ApiRequests.sendRequest(request, mapOf(
            "type" to cache.type,
            "name" to cache.channel,
            "ext" to cache.token
        ), 4) { error, response, _ ->
            if (error != null) {
                // A transport error is reported as a null pair, which the join callback turns into
                // Fail.
                EventBus.post(join, null)
            } else {
                try {
                    // The !! calls throw on a missing response or body; the catch below reports
                    // that and posts null like any other parse failure.
                    val json = response!!.getJsonBody()!!
                    val content = JsonUtil.getJsonObject(json, "content")
                        ?: throw Exception("content empty")
                    val item = JsonUtil.getString(content, "data")
                        ?.takeIf { !it.isEmpty() }
                        ?: throw Exception("content[data] empty")

                    // Splits only at the first "_^": "ab_^cd_^e" gives ["ab", "cd_^e"], while "ab"
                    // alone gives one part and is rejected below. An empty first part is still
                    // accepted.
                    val parse = item.split(
                        "_^",
                        limit = 2
                    )
                    if (parse.size != 2
                        || parse[1].isEmpty()
                    ) throw Exception("content[data] invalid=$item")

                    EventBus.post(
                        join,
                        Pair(
                            parse[0],
                            parse[1]
                        )
                    )
                } catch (t: Throwable) {
                    ErrorReporter.report(
                        ErrorMapper.map(t, "/sdk/user/inviteInfo" + "_error")
                    )
                    EventBus.post(join, null)
                }
            }
        }
    }

    /**
     * Keyed by the normalized type and written only after a fully validated reply, so failures
     * never overwrite a cached count. Entries are never removed, only replaced.
     */
    private val recentInvites = mutableMapOf<
            String,/*nowType*/
            Pair<Long/*time*/, Int/*num*/>
            >()

    /**
     * Returns the invite count for a type, using the cache when it is fresh and otherwise asking
     * the server and checking the reply against the logged-in uid and the request time.
     */
    fun callSocialInviteCount(id: Int, type: String?, callCtx: EventHandlerContext) {
        // Null and empty both become "default", so they share one cache entry and send the same
        // name to the server.
        val type = if (type.isNullOrEmpty()) "default" else type
        val recent = recentInvites[type]
        // Example: an entry stored at 1000 ms is served at 9000 ms (8000 < 10000), but at 11000 ms
        // the difference is 10000, which is not below the limit, so a new request is made.
        if (recent != null
            && System.currentTimeMillis() - recent.first < 10000
        ) {
            // 10秒内无需刷新数据，直接回调更新
            EventBus.post(id, 1, ResultCode.Success.ordinal, recent.second)
            return
        }
        // 注册回调
        val join = callCtx.callbacks.register { _, data: Pair<Long, Int>?, _ ->
            if (data == null) {
                EventBus.post(id, 0, ResultCode.Fail.ordinal)
            } else {
                recentInvites[type] = data
                EventBus.post(id, 1, ResultCode.Success.ordinal, data.second)
            }
        }

        val sdk = SdkState
        ApiRequests
            .sendRequest(
                HttpRequest(
                    "POST",
                    sdk.buildRegionUrl("/sdk/user/getInvites")
                ),
                mapOf("name" to type),
                6
            ) { error, response, extra ->
                if (error != null) {
                    EventBus.post(join, null)
                } else {
                    try {
                        val json = response!!.getJsonBody()!!
                        val content = JsonUtil.getJsonObject(json, "content")
                            ?: throw Exception("content empty")
                        val dataB64 = JsonUtil.getString(content, "data")
                            ?.takeIf { !it.isEmpty() }
                            ?: throw Exception("content[data] empty")
                        // The decoded list must have exactly three non-empty entries: uid, count,
                        // and time, in the order they are checked below.
                        val item = ApiRequests.parseEncodedList(dataB64)
                        if (item.size != 3
                            || item[0].isEmpty()
                            || item[1].isEmpty()
                            || item[2].isEmpty()
                        ) throw Exception("content[data] invalid=$dataB64")

                        // Rejects a reply whose uid is not the current login uid.
                        if (SdkState.loginSdk.getUid() != item[0]) {
                            throw Exception("content[data]uid invalid=$dataB64")
                        }
                        // The time echoed in the data must equal the "time" value the request
                        // layer returns in extra; otherwise the reply is rejected.
                        if (extra["time"] != item[2]) {
                            throw Exception("content[data]time invalid=$dataB64")
                        }

                        // The stored time is when this reply was parsed, not a time sent by the
                        // server.
                        val num = item[1].toIntOrNull()
                            ?: throw Exception("content[data]num invalid=$dataB64")

                        EventBus.post(
                            join,
                            System.currentTimeMillis() to num
                        )
                    } catch (t: Throwable) {
                        ErrorReporter.report(
                            ErrorMapper.map(t, "/sdk/user/getInvites" + "_error")
                        )
                        EventBus.post(join, null)
                    }
                }
            }
    }


    /**
     * Waits for the AFConversion result. A null result posts Fail, a sourceType of 0 posts Success
     * with only that id, and any other sourceType checks for a bound invite code first.
     */
    fun callSocialFrom(id: Int, unit: Unit, ctx: EventHandlerContext) {
        EventBus.subscribe(
            FlowEvent.AFConversion.ordinal
        ) { _, _, ret: ReferralParams? ->
            // 请求异常
            if (ret == null) {
                EventBus.post(id, 0, ResultCode.Fail.ordinal)
                return@subscribe
            }

            // 非邀请
            val gotoId = ret.sourceType
            if (gotoId == 0){
                EventBus.post(id, 1, ResultCode.Success.ordinal,
                    Flow998_DataSocialFrom(gotoId))
                return@subscribe
            }
            // 注册回调
            val join = ctx.callbacks.register { _, exist: Boolean, _ ->
                if (!exist) {
                    EventBus.post(id, 0, ResultCode.Fail.ordinal)
                } else {
                    // 解析已有邀请码
                    val parse = ret.campaignValue.split(
                        '+', limit = 2
                    )
                    // Splits campaignValue at the first '+': "abc+XY+Z" gives code "XY+Z", while a
                    // value with no '+' gives an empty code.
                    val codeByFb = if (parse.size ==2) parse[1] else ""
                    val activity = ret.afSub2Value
                    EventBus.post(id, 1, ResultCode.Success.ordinal,
                        Flow998_DataSocialFrom(
                            gotoId,
                            codeByFb,
                            activity
                        ))
                }
            }
            // 获取是否有绑定邀请码
            SocialBinder()
                .bindAccount(ret, join)
        }
    }

    /**
     * Claims the invite reward and maps the Boolean outcome from SocialInvite to Success or Fail
     * on id; the data argument is not read.
     */
    fun callSocialInviteReward(id: Int, data: Any?, callCtx: EventHandlerContext) {
        // 注册回调
        val join = callCtx.callbacks.register { _, ret: Boolean, _ ->
            if (ret) {
                EventBus.post(id, 1, ResultCode.Success.ordinal)
            } else {
                EventBus.post(id, 0, ResultCode.Fail.ordinal)
            }
        }
        SocialInvite().claimInviteReward(join)
    }
}
