package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.common.util.ErrorMapper

internal class LoginTask(manager: LoginEventHandler, private val type: LoginType) : BaseLogin(manager) {
    companion object {
        private val logger = Logger(LoginTask::class)
    }

    override fun onLogin(reConnect: Boolean) {
        logger.log { "login start" }
        // The callback treats a Throwable as failure and a LoginSession as success; any other
        // result type is ignored and changes no state.
        val callbackId = EventBus.instance().register { _, result, _ ->
            if (result is Throwable) {
                // 报错
                ErrorReporter.report(ErrorMapper.map(result, "login_fail"))
                manager.handleLoginFail()
            } else if (result is LoginSession) {
                onLoginSuccess(result, type.name)
            }
        }
        // The registered id is stored with this provider in the login controller; registration comes
        // first so the id exists when bound.
        manager.loginController.signInWithType(callbackId, type)
    }
}
