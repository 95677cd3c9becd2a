/*
 * Completes a platform login once the provider has returned a session. It stores the session in
 * the shared login profile, broadcasts display-name and platform-login events, and runs the
 * Facebook checks. It then records the result and loads user info with a fresh ID token.
 * Subclasses override onLogin to start their provider call, then hand the session to
 * onLoginSuccess.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.Logger

/**
 * eventId defaults to the Login flow event's ordinal and is forwarded to handleLoginSuccess and
 * UserInfoLoader.
 */
internal open class BaseLogin(val manager: LoginEventHandler, private val eventId: Int = FlowEvent.Login.ordinal) {

    open fun onLogin(reConnect: Boolean){}

    /**
     * 处理登录成功回调
     * @param account 平台返回的用户信息
     */
    internal fun onLoginSuccess(account: LoginSession, regType: String) {
        val uid = UserProfile.withFriendPrefix(account.uid)
        logger.log { "handleLoginSuccess,uid=$uid" }
        val profile = SdkState.loginSdk
        if (profile.updateByPlatform(uid, true, account, regType)) {
            EventBus.send(
                FlowEvent.DisplayNameUpdate.ordinal,
                UpdateManager.DisplayNameUpdateData(account.uid, profile.toDisplayName())
            )
        }
        logger.log { "send PlatformLogin" }
        EventBus.send(FlowEvent.PlatformLogin.ordinal, 1)

        FacebookProviders.checkFacebookMatch()

        if (regType == "fb") {
            FacebookProviders.requestFriends()
        }

        logger.log { "handleLoginSuccess,token=${if (SdkState.loginSdk.getEncodedUid() != null) "***" else null}" }
        logger.log { "handleLoginSuccess,displayName=${account.displayName}" }

        val started = SdkState.startedFlag.value
        val hasRegion = !profile.getRegion().isNullOrEmpty()
        val accountType = profile.getRegType() ?: regType

        manager.trackLoginResult(regType, accountType, account.newUser)

        // When the SDK has not started, or a region is already known, login success is reported
        // here and isFirstUser is false. A started SDK with no region skips the report and passes
        // true to UserInfoLoader instead.
        val isFirstUser = if (hasRegion || !started) {
            manager.handleLoginSuccess(eventId)
            false
        } else {
            true
        }
        account.fetchIdToken(EventBus.createHandler { _, idToken: String?, _ ->
            UserInfoLoader(manager, eventId).requestUserInfo(uid, idToken, isFirstUser)
        })
    }


    companion object {
        private val logger = Logger(BaseLogin::class)
    }
}
