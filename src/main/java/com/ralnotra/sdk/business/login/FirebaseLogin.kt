/*
 * Turns Firebase Auth sign-in, linking and sign-out into callback results. signInWithCredential
 * passes the completed task to onSignInComplete. That method reports a failure, or optionally runs
 * updateCurrentUser first, and then builds a FirebaseAccount through toUser. linkWithCredential
 * reports an integer status through LinkCompleteListener. Log messages are handed to the
 * companion's logger as function objects rather than strings.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.logger.Logger
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException

internal class FirebaseLogin {

    /**
     * Any Throwable from signOut is reported and swallowed, so the caller never sees it.
     */
    fun signOut(){
        try {
            FirebaseAuth.getInstance().signOut()
        }catch (e:Throwable){
            ErrorReporter.report(
                e
            )
        }
    }

    /**
     * login on firebase by credential
     *
     * @param fn: called with the session or the error of the sign-in task and of the optional user update task.
     */
    fun signInWithCredential(
        credential: AuthCredential,
        updateUser: Boolean,
        fn: (LoginSession?, Throwable?) -> Unit
    ) {
        FirebaseAuth.getInstance()
            .signInWithCredential(credential)
            .addOnCompleteListener { onSignInComplete(fn, updateUser, it) }
    }

    //Firebase user 不為null才能link
    fun linkWithCredential(credential: AuthCredential, fn: (Int, Throwable?) -> Unit) {
        // With no signed-in Firebase user, fn is called at once with status 0 and an error, and
        // nothing is linked.
        val user = FirebaseAuth.getInstance().currentUser ?: return fn(
            0,
            Exception("linkInWithCredential err,firebase user is null")
        )
        // This requires ActivityHolder to hold an activity, since the !! throws otherwise. The
        // listener is scoped to that activity by the Tasks API.
        user.linkWithCredential(credential)
            .addOnCompleteListener(ActivityHolder.get()!!, LinkCompleteListener(fn))
    }

    /**
     * Status codes passed to fn: 0 for a failure, 1 for a successful link, 2 when the credential
     * already belongs to another Firebase user (FirebaseAuthUserCollisionException).
     */
    private class LinkCompleteListener(private val fn: (Int, Throwable?) -> Unit) :
        OnCompleteListener<AuthResult> {
        class LinkStatusLog(private val task: Task<AuthResult>) : () -> String {
            override fun invoke(): String {
                return "linkInWithCredential task isSuccessful-${task.isSuccessful}"
            }
        }

        override fun onComplete(task: Task<AuthResult>) {
            logger.log(message = LinkStatusLog(task))
            if (!task.isSuccessful) {
                // A failed task with a null exception gets a generic one, so fn always receives a
                // non-null error on failure.
                val exception =
                    task.exception ?: Exception("firebase sign err but exception is empty")
                if (exception is FirebaseAuthUserCollisionException) {
                    fn(2, exception)
                } else {
                    fn(0, exception)
                }
            } else if (task.isSuccessful) {
                fn(1, null)
            }
        }
    }

    internal companion object{
        private val logger = Logger(FirebaseLogin::class)

        private class LoginStatusLog(private val task: Task<AuthResult>) : () -> String{
            override fun invoke(): String {
                return "login isSuccess - ${task.isSuccessful}"
            }
        }
        /**
         * This reads task.result, so it must only be logged for a successful task, as at the
         * success branch below.
         */
        private class LoginUidLog(private val task: Task<AuthResult>) : () -> String{
            override fun invoke(): String {
                return "logon uid - ${task.result.user!!.uid}"
            }
        }

        private object UpdateSuccessLog:()->String{
            override fun invoke(): String {
                return "firebase updateCurrentUser success"
            }
        }

        private fun onSignInComplete(
            fn: (LoginSession?, Throwable?) -> Unit,
            updateUser: Boolean,
            task: Task<AuthResult>
        ) {
            logger.log(message = LoginStatusLog(task))
            // A null exception is replaced here too, so the session is null exactly when the error
            // is non-null.
            if (!task.isSuccessful) {
                fn(
                    null,
                    task.exception
                        ?: Exception("firebase sign err but exception is empty")
                )
                return
            } else if (task.isSuccessful) {
                logger.log(message = LoginUidLog(task))
                val authResult = task.result
                // With updateUser, fn waits for the second task. If the update fails, the
                // signed-in result is dropped and fn gets only the error.
                if (updateUser) {
                    FirebaseAuth.getInstance()
                        .updateCurrentUser(authResult.user!!)
                        .addOnCompleteListener { updateTask ->
                            if (!updateTask.isSuccessful) {
                                fn(
                                    null,
                                    (updateTask.exception
                                        ?: Exception("firebase updateCurrentUser err but exception is empty"))
                                )
                                return@addOnCompleteListener
                            } else if (updateTask.isSuccessful) {
                                logger.log(message = UpdateSuccessLog)
                            }
                            fn(toUser(authResult), null)
                        }
                } else {
                    fn(toUser(authResult), null)
                }
            }
        }

        /**
         * The first Pair value is the account creation time. The second value is true when
         * metadata or its timestamp was null and the current time was used instead. For example,
         * null metadata gives Pair(System.currentTimeMillis(), true). isNewUser stays null when
         * additionalUserInfo is absent.
         */
        fun toUser(result: AuthResult): FirebaseAccount {
            val user = result.user!!
            // falls back to the current time when the creation time is unknown
            val (timestamp, fallback) = user.metadata?.creationTimestamp
                .let { if (null != it) Pair(it, false) else Pair(System.currentTimeMillis(), true) }
            val isNewUser = result.additionalUserInfo?.isNewUser
            return FirebaseAccount(user, Pair(timestamp, fallback), isNewUser)
        }
    }
}
