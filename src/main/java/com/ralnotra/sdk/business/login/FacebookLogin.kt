/*
 * Runs Facebook login and turns the resulting AccessToken into T through convert. setCallback
 * returns a current, unexpired token at once. Otherwise it stores a one-shot callback in a
 * companion atomic slot shared by all instances and starts the login UI. LoginCallback is
 * registered once on the shared CallbackManager. It takes the slot with getAndSet(null), so each
 * stored callback gets at most one result. execute logs the user out.
 */
package com.ralnotra.sdk.business.login

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.SdkError
import com.ralnotra.sdk.common.logger.Logger
import kotlinx.atomicfu.atomic

internal class FacebookLogin<T>(
    private val convert: (AccessToken) -> T
) : Request<T> {
    companion object {
        private val logger = Logger(FacebookLogin::class)

        // the login callback is registered with the LoginManager on first use
        private val callbackRef by lazy {
            LoginManager.getInstance().registerCallback(
                CallbackManagerHolder.callbackManager,
                LoginCallback()
            )
            // There is one slot for every instance. A second setCallback made before the first
            // result arrives replaces the earlier finish, and that earlier finish is never called.
            atomic<((AccessToken?, Throwable?) -> Unit)?>(null)
        }
    }

    override fun setCallback(finish: (T?, Throwable?) -> Unit) {
        val token = AccessToken.getCurrentAccessToken()
        if (token != null && !token.isExpired) {
            finish.invoke(convert(token), null)
        } else {
            // Reading callbackRef here triggers the one-time registration before login starts, so
            // the result has a listener.
            callbackRef.value = { accessToken, err ->
                if (err != null) {
                    finish.invoke(null, err)
                } else {
                    // On success LoginCallback passes result.accessToken with no error, so this
                    // branch expects a non-null token.
                    finish.invoke(convert(accessToken!!), null)
                }
            }
            val permissions = mutableListOf("public_profile", "email")
            // Friends permission is requested only when isFbFriendsEnabled is set.
            if (SdkState.appConfig.isFbFriendsEnabled) {
                permissions.add("user_friends")
            }
            // This needs a current activity; if there is none, `!!` throws NullPointerException to
            // the caller.
            LoginManager.getInstance().logInWithReadPermissions(ActivityHolder.activity!!, permissions)
        }
    }

    override fun execute() {
        try {
            // Logout failures are reported, not rethrown.
            LoginManager.getInstance().logOut()
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    private class LoginCallback : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            logger.d { "login success" }
            callbackRef
                .getAndSet(null)
                ?.invoke(result.accessToken, null)
        }

        override fun onCancel() {
            logger.d { "login cancel" }
            callbackRef
                .getAndSet(null)
                ?.invoke(null, SdkError(ResultCode.LoginCancel.ordinal, "login cancel"))
        }

        override fun onError(error: FacebookException) {
            logger.d(error) { "login error" }
            callbackRef
                .getAndSet(null)
                ?.invoke(null, error)
        }
    }
}
