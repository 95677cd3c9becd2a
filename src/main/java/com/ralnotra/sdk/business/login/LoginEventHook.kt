/*
 * Handles the link, link-switch and unlink flow events, answering each event id on the EventBus
 * with a status (0 fail, 1 success, 2 already linked) and a ResultCode. A link request is
 * validated, then passed through retry to the login controller. A status-2 answer stores the
 * provider type and its payload in pendingLink. A later link-switch call uses that pair once:
 * false keeps the current account, true logs in with the stored credential. Unlink acts on the
 * current session and reports its boolean result.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.Flow998_UpdateUserOptions
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.eventHookCanNotLogout
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.HookedEventHandler
import com.ralnotra.sdk.common.logger.Logger

/**
 * pendingLink is set only by the status-2 branch of doLink and cleared at the start of every
 * callLinkSwitch, so one conflict can be resolved at most once; a newer conflict overwrites an
 * unanswered one.
 */
class LoginEventHook(private val manager: LoginEventHandler) {
    companion object {
        private val logger = Logger(LoginEventHandler::class)
    }

    // 等待切换账号的ui的变量缓存
    var pendingLink: Pair<LoginType, Any>? = null

    /**
     * Appends one HookedEventHandler per event, keyed by the FlowEvent ordinal and each given
     * eventHookCanNotLogout as its hook.
     */
    fun registerHandlers(handlers: MutableList<EventRegistration<*, *>>) {
        handlers.add(
            HookedEventHandler(
                FlowEvent.Link.ordinal, ::callLink,
                ::eventHookCanNotLogout)
        )

        handlers.add(
            HookedEventHandler(
                FlowEvent.LinkSwitch.ordinal, ::callLinkSwitch,
                ::eventHookCanNotLogout)
        )

        handlers.add(
            HookedEventHandler(
                FlowEvent.Unlink.ordinal, ::callUnlink,
                ::eventHookCanNotLogout)
        )
    }

    /**
     * Checks run in order: an unparsable type answers status 0 with LinkTypeInValid, and a
     * provider already linked answers status 1 without linking again.
     */
    fun callLink(eventId: Int, type: String, context: EventHandlerContext) {
        val linkType = LoginType.parse(type)
        if (linkType == null) {
            EventBus.sendResult(eventId, 0, ResultCode.LinkTypeInValid.ordinal)
            return
        }

        // The raw type string is matched here, not the parsed LoginType.
        if (FacebookProviders.linkedProviders.contains(type)) {
            logger.log { "linked already-$type" }
            EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal)
            return
        }

        // If retry gives up, the event is answered with NotReady instead of linking.
        retry(
            success = { doLink(eventId, linkType, context) },
            failure = { EventBus.sendResult(eventId, 0, ResultCode.NotReady.ordinal) }
        )
    }

    private fun doLink(eventId: Int,
                       linkType: LoginType,
                       context: EventHandlerContext) {
        // The callback is registered before linkThirdParty is called. In it.first, 1 means linked,
        // 2 means the provider belongs to another account, and any other value is a failure.
        val onLink = context.registry.register<Pair<Int, Any?>> { _, it, _ ->
            when (it.first) {
                1 -> {
                    EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal)

                    if (linkType == LoginType.fb) {
                        FacebookProviders.requestFriends()
                    }

                    val profile = SdkState.loginSdk
                    // The name and photo are filled in only when the SDK user has no display name
                    // but has a photo URL. The update result is only logged, because eventId
                    // has already been answered.
                    if (profile.getDisplayName().isNullOrEmpty()) {
                        val photoUrl = profile.getPhotoUrl()
                        if (!photoUrl.isNullOrEmpty()) {
                            val providerInfo = LoginController.currentSession?.getProviderProfile(linkType)
                            if (providerInfo != null) {
                                EventBus.post<Int>(
                                    FlowEvent.UpdateUser.ordinal,
                                    Flow998_UpdateUserOptions(providerInfo.first, providerInfo.second)
                                ) { ret, _, _ ->
                                    logger.info { "doLink updateUser ret=$ret" }
                                }
                            } else {
                                logger.warn { "doLink updateUser name/photo, but providerInfo null" }
                            }
                        }
                    }
                }

                2 -> {
                    // 设置pendingLink
                    pendingLink = Pair(linkType, it.second!!)
                    EventBus.sendResult(eventId, 2, ResultCode.LinkAlready.ordinal)
                }

                else -> {
                    EventBus.sendResult(eventId, 0, ResultCode.Fail.ordinal)
                }
            }
        }
        logger.log { "go link" }
        manager.loginController.linkThirdParty(onLink, linkType)
    }

    /**
     * The pending pair is taken and cleared before any check, so every path, including failure,
     * discards it.
     */
    fun callLinkSwitch(eventId: Int, switch: Boolean, context: EventHandlerContext) {
        val pending = pendingLink
        pendingLink = null

        if (pending == null) {
            logger.warn { "callLinkSwitch, linkState null" }
            EventBus.sendResult(eventId, 0, ResultCode.Fail.ordinal)
            return
        }

        // With switch false, executeFor runs with the pending type, and success is answered at
        // once without waiting for a result.
        if (!switch) {
            // 保持当前登录账号，解绑已经登录的账号
            manager.loginController.executeFor(pending.first)
            EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal)
            return
        }

        // 使用新账号登录
        val onLogin = context.registry.register<Pair<Int, LoginSession?>> { _, it, _ ->
            logger.info { "callLinkSwitch, data1=${it.first}" }
            if (it.first == 1) {
                // 切换成功，需要重置登录状态，回调成功数据
                manager.resetLoginState()
                BaseLogin(manager, eventId).onLoginSuccess(it.second!!, pending.first.name)
                return@register
            } else {
                EventBus.sendResult(eventId, 0, ResultCode.Fail.ordinal)
            }
        }
        manager.loginController.linkWithCredential(onLogin, pending.first, pending.second)
    }

    fun callUnlink(eventId: Int, type: String, context: EventHandlerContext) {
        // The session is checked before the type, so a missing session answers NotReady even when
        // the type is also invalid.
        val session = LoginController.currentSession ?: run {
            EventBus.sendResult(eventId, 0, ResultCode.NotReady.ordinal)
            return
        }

        val linkType = LoginType.parse(type)
        if (linkType == null) {
            EventBus.sendResult(eventId, 0, ResultCode.LinkTypeInValid.ordinal)
            return
        }

        session.unlinkProvider(linkType, context.registry.register<Boolean> { _, success, _ ->
            if (success) {
                EventBus.sendResult(eventId, 1, ResultCode.Success.ordinal)
            } else {
                EventBus.sendResult(eventId, 0, ResultCode.Fail.ordinal)
            }
        })
    }
}
