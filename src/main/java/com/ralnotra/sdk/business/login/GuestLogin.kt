/*
 * Signs in anonymously. onLogin registers an EventBus handler, starts loginAnonymously with its id
 * and retries 3 seconds after each failure. A session that arrives is passed to
 * BaseLogin.onLoginSuccess as a "guest" login.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.Logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 游客登录
 */
internal class GuestLogin(manager: LoginEventHandler) : BaseLogin(manager){

    override fun onLogin(reConnect: Boolean) {
        logger.log { "login start" }
        // A reconnect registers with limit 1; a first login passes Int.MAX_VALUE.
        val limit: Int = if (reConnect) 1 else Int.MAX_VALUE
        var index = 0
        val handlerId = EventBus.register(limit) { handlerId, result, context ->
            index++
            when (result) {
                is Throwable -> {
                    // Reports on attempts 1, 6, 11 and so on, so repeated failures are sampled.
                    if (index % 5 == 1) {
                        val tag = this::class.simpleName
                        ErrorReporter.report(ErrorInfo("${tag}_fail", "times=$index,${result.message}", result))
                    }
                    // A handler id of -1 gets no retry; the user is logged out instead.
                    if (handlerId == -1) {
                        manager.callLogout()
                    } else {
                        TaskExecutor.delay(3.0.toDuration(DurationUnit.SECONDS)) {
                            manager.loginController.loginAnonymously(handlerId)
                        }
                    }
                }

                is LoginSession -> {
                    // 一次性的，注销掉
                    if (handlerId != -1) {
                        context.bus.removeListener(handlerId)
                    }
                    // The shared BaseLogin path then updates the profile, sends events and loads
                    // user info.
                    onLoginSuccess(result,"guest")
                }
            }
        }

        manager.loginController.loginAnonymously(handlerId)
    }

    companion object {
        private val logger = Logger(GuestLogin::class)
    }
}
