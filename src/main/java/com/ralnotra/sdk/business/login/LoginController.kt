/*
 * Signs users in and links accounts through Firebase Authentication, posting each result to
 * EventBus under the caller's eventId. Facebook and Google credentials come from handlers built by
 * handlerFor and are passed to FirebaseLogin for sign-in or linking. Anonymous and custom-token
 * sign-in call FirebaseAuth directly, and two private helpers turn the finished task into an error
 * or a user. The companion reads the current Firebase user as a LoginSession and updates its
 * profile, posting DisplayNameFinish on every path.
 */
package com.ralnotra.sdk.business.login

import android.net.Uri
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.ResultCode
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.SdkError
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import io.github.aakira.napier.Napier

internal class LoginController(val manager: LoginEventHandler) {

    /**
     * Starts a new Google handler, then a new Facebook handler whose lambda turns the result's
     * token into a Facebook AuthCredential.
     */
    fun execute() {
        GoogleLoginHandler().execute()
        FacebookLogin { FacebookAuthProvider.getCredential(it.token) }.execute()
    }

    /**
     * Does nothing for types with no handler (ap, huawei).
     */
    fun executeFor(type: LoginType) {
        handlerFor(type)?.execute()
    }

    fun signInWithType(eventId: Int, type: LoginType) {

        // Unsupported types post the LoginNoSupport ordinal as an SdkError and return before any
        // callback is set.
        val handler = handlerFor(type) ?: run {
            EventBus.post(eventId, SdkError(ResultCode.LoginNoSupport.ordinal), true)
            return
        }

        // The credential!! relies on the handler supplying a credential whenever error is null.
        handler.setCallback { credential, error ->
            if (error != null) {
                EventBus.post(eventId, error)
            } else {
                FirebaseLogin().signInWithCredential(credential!!, false) { user, signInError ->
                    if (signInError != null) {
                        EventBus.post(eventId, signInError, true)
                    } else {
                        EventBus.post(eventId, user, true)
                    }
                }
            }
        }
    }

    fun loginAnonymously(eventId: Int) {
        // The listener is bound to the current activity, so ActivityHolder.current() must be
        // non-null here or the call throws NullPointerException.
        FirebaseAuth.getInstance().signInAnonymously()
            .addOnCompleteListener(ActivityHolder.current()!!) {
                onAnonymousComplete(eventId, it)
            }
    }

    /**
     * Needs a current activity for the same reason as loginAnonymously.
     */
    fun loginWithCustomToken(token: String, eventId: Int) {
        FirebaseAuth.getInstance().signInWithCustomToken(token)
            .addOnCompleteListener(ActivityHolder.current()!!) {
                onCustomTokenComplete(eventId, it)
            }
    }

    fun linkWithCredential(eventId: Int, type: LoginType, credential: Any) {

        // On failure this re-runs the provider handler, reports the error and posts Pair(0, null);
        // on success it posts Pair(1, user).
        val linkImpl: (AuthCredential) -> Unit = { authCredential: AuthCredential ->
            FirebaseLogin().signInWithCredential(authCredential, true) { user, error ->
                if (error != null) {
                    handlerFor(type)?.execute()
                    ErrorReporter.report(error)
                    EventBus.post(eventId, Pair(0, null), true)
                } else {
                    EventBus.post(eventId, Pair(1, user!!), true)
                }
            }
        }

        // For non-Google types the caller must pass an AuthCredential, or the cast throws
        // ClassCastException; for Google the credential argument is ignored and a fresh
        // GoogleLoginHandler supplies one.
        if (type != LoginType.gp) {
            linkImpl(credential as AuthCredential)
        } else {
            val handler = GoogleLoginHandler()
            handler.execute()

            handler.setCallback { authCredential, error ->
                if (error != null) {
                    ErrorReporter.report(error)
                    EventBus.post(eventId, Pair(0, null), true)
                } else {
                    linkImpl(authCredential!!)
                }
            }
        }
    }

    fun linkThirdParty(eventId: Int, type: LoginType) {

        // Unsupported types post Pair(0, null) and return.
        val handler = handlerFor(type) ?: run {
            Napier.e { "doLinkThirdParty, not support - $type" }
            EventBus.post(eventId, Pair(0, null), true)
            return
        }

        Napier.d { "doLinkThirdParty, handler - ${handler::class.simpleName}" }

        handler.setCallback { authCredential, error ->
            if (error != null) {
                ErrorReporter.report(error)
                EventBus.post(eventId, Pair(0, null))
            } else {
                FirebaseLogin().linkWithCredential(authCredential!!) { ret, innerError ->
                    Napier.d { "doLinkThirdParty, ret-$ret, error-$innerError" }
                    // only a result of 2 hands the credential on
                    if (ret != 2) {
                        // Any error is reported, yet ret is still posted so listeners see the
                        // code.
                        innerError?.run { ErrorReporter.report(this) }
                        EventBus.post(eventId, Pair(ret, null))
                    } else {
                        EventBus.post(eventId, Pair(ret, authCredential))
                    }
                }
            }
        }
    }

    private fun onCustomTokenComplete(eventId: Int, task: Task<AuthResult>) {
        // A successful task without a user counts as failure; the short-circuit means task.result
        // is read only after isSuccessful is true.
        if (!task.isSuccessful || task.result.user == null) {
            task.exception?.run(ErrorReporter::report)
            // Falls back to a new Exception when the task has none, so listeners always receive a
            // Throwable.
            EventBus.post(eventId, task.exception ?: Exception("login error but no exception"), true)
        } else {
            EventBus.post(eventId, FirebaseLogin.toUser(task.result), true)
        }
    }

    private fun onAnonymousComplete(eventId: Int, task: Task<AuthResult>) {
        // Uses the same success rule and fallback as onCustomTokenComplete.
        if (!task.isSuccessful || task.result.user == null) {
            task.exception?.run(ErrorReporter::report)
            EventBus.post(eventId, task.exception ?: Exception("login error but no exception"), true)
        } else {
            EventBus.post(eventId, FirebaseLogin.toUser(task.result), true)
        }
    }

    companion object {
        val currentSession: LoginSession?
            get() {
                val user = FirebaseAuth.getInstance().currentUser ?: return null
                val creationTime: Long? = user.metadata?.creationTimestamp
                // without a creation timestamp the current time is used and flagged as such
                val regTime = if (creationTime == null) {
                    // For example, missing metadata gives Pair(now, true), while a creation
                    // timestamp of 1000 gives Pair(1000, false).
                    Pair(System.currentTimeMillis(), true)
                } else {
                    Pair(creationTime, false)
                }
                return FirebaseAccount(user, regTime, null)
            }

        fun updateDisplayName(
            platformUserId: String,
            displayName: UserProfile.DisplayName?,
            photoUrl: String?,
        ) {

            fun doUpdate() {
                val auth = FirebaseAuth.getInstance()
                val user = auth.currentUser
                if (user == null) {
                    Napier.e { "updateDisplayName, user null" }
                    EventBus.post(FlowEvent.DisplayNameFinish.ordinal, true, true)
                    return
                }

                // Skips the update when the signed-in user is no longer platformUserId, so the
                // profile change does not land on another account; finish is still posted with
                // true.
                if (user.uid != platformUserId) {
                    Napier.w { "updateDisplayName, user changed - ${user.uid} != $platformUserId" }
                    EventBus.post(FlowEvent.DisplayNameFinish.ordinal, true, true)
                    return
                }

                val builder = UserProfileChangeRequest.Builder()
                // Only non-null arguments are set on the builder, so a null leaves that profile
                // field unchanged.
                displayName?.also { builder.displayName = it.serialize() }
                photoUrl?.also { builder.photoUri = Uri.parse(photoUrl) }
                val profileUpdates = builder.build()

                user.updateProfile(profileUpdates).addOnCompleteListener {
                    // Posts the update's success flag, whereas the early returns above post true.
                    EventBus.post(FlowEvent.DisplayNameFinish.ordinal, it.isSuccessful, true)
                }
            }

            doUpdate()
        }
    }

    /**
     * Builds a new handler on each call, so a callback set on one instance does not carry over to
     * the next.
     */
    private fun handlerFor(type: LoginType): Request<AuthCredential>? = when (type) {
        LoginType.fb -> FacebookLogin { FacebookAuthProvider.getCredential(it.token) }
        LoginType.gp -> GoogleLoginHandler()
        else -> null
    }
}
