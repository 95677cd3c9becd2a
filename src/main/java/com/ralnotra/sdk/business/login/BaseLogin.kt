package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.Logger

internal open class BaseLogin(val manager: LoginEventHandler, private val loginType: Int = FlowEvent.Login.ordinal) {

    open fun onLogin(reConnect: Boolean){}

    /**
     * 处理登录成功回调
     * @param account 平台返回的用户信息
     */
    internal fun onLoginSuccess(account: LoginSession, regType: String) {
        val uid = UserProfile.withFriendPrefix(account.uid)
        logger.log { "handleLoginSuccess,uid=$uid" }
        val login = SdkState.loginSdk
        if (login.updateByPlatform(uid, true, account, regType)) {
            EventBus.send(
                FlowEvent.DisplayNameUpdate.ordinal,
                UpdateManager.DisplayNameUpdateData(account.uid, login.toDisplayName())
            )
        }
        logger.log { "send PlatformLogin" }
        EventBus.send(FlowEvent.PlatformLogin.ordinal, 1)

        FacebookProviders.checkFacebookMatch()

        // Friends are requested only for Facebook logins.
        if (regType == "fb") {
            FacebookProviders.requestFriends()
        }

        // Token presence is logged as "***" so the value never reaches the log.
        logger.log { "handleLoginSuccess,token=${if (SdkState.loginSdk.getEncodedUid() != null) "***" else null}" }
        logger.log { "handleLoginSuccess,displayName=${account.displayName}" }

        // Despite the name, this is true once the SDK has started.
        val first = SdkState.startedFlag.value
        val hasRegion = !login.getRegion().isNullOrEmpty()
        // Prefers the type already held by loginSdk and falls back to the caller's regType.
        val accountType = login.getRegType() ?: regType

        manager.trackLoginResult(regType, accountType, account.newUser)

        // Success is reported here unless the SDK has started and no region is known; then
        // isFirstUser is true and UserInfoLoader gets it.
        val isFirstUser = if (hasRegion || !first) {
            manager.handleLoginSuccess(loginType)
            false
        } else {
            true
        }
        account.fetchIdToken(EventBus.createHandler { _, oldAccount: String?, _ ->
            val loader = UserInfoLoader(manager, loginType)
            loader.requestUserInfo(uid, oldAccount, isFirstUser)
        })
    }


    companion object {
        private val logger = Logger(BaseLogin::class)
    }
}
