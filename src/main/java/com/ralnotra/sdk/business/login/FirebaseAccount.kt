/*
 * Adapts a Firebase user to the LoginSession contract, reading profile fields and linked provider
 * entries from it. Token fetches and provider unlinks run as Firebase tasks. Their completion
 * callbacks in the companion report failures to ErrorReporter and post the outcome to EventBus
 * under the caller's event id, so callers must listen for that id rather than expect a return
 * value.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult

class FirebaseAccount(val user: FirebaseUser, override val regTime: Pair<Long, Boolean>, override val newUser: Boolean?) : LoginSession {
    override fun getProviderProfile(type: LoginType): Pair<String?, String?>? {
        // Login types with no provider name give null at once, without looking at the provider
        // entries.
        val providerId = type.toProviderName() ?: return null
        user.providerData?.forEach {
            if (it.providerId == providerId) {
                val name = it.displayName
                val photo = it.photoUrl?.toString()
                // The first entry whose provider id matches decides the result, because returning
                // ends the loop; it yields null when both its name and photo are empty.
                return if (name.isNullOrEmpty() && photo.isNullOrEmpty()) null else Pair(name, photo)
            }
        }
        return null
    }

    override val uid: String get() = user.uid

    override val photoUrl: String get() = user.photoUrl?.toString() ?: ""

    override val facebookUid: String? get() {
        user.providerData?.forEach {
            if (it.providerId == "facebook.com") {
                return it.uid
            }
        }
        return null
    }

    override val displayName: String get() = user.displayName ?: ""

    /**
     * Signs out of Firebase.
     */
    override fun signOut() {
        FirebaseLogin().signOut()
    }

    override fun fetchIdToken(eventId: Int) {
        user.getIdToken(false).addOnCompleteListener { onIdTokenComplete(eventId, it) }
    }

    override fun unlinkProvider(type: LoginType, eventId: Int) {
        val providerId = when (type) {
            LoginType.gp -> "playgames.google.com"
            LoginType.fb -> "facebook.com"
            else -> {
                // Unsupported types fail at once with a false result, so the caller's event id
                // still gets an answer.
                ErrorReporter.report(Exception("unlink not support-" + type))
                EventBus.sendResult(eventId, false)
                return
            }
        }
        user.unlink(providerId).addOnCompleteListener { onUnlinkComplete(eventId, it) }
    }

    companion object {
        private fun onUnlinkComplete(id: Int, task: Task<AuthResult>) {
            if (task.isSuccessful) {
                EventBus.sendResult(id, true)
            } else {
                ErrorReporter.report(task.exception ?: Exception("unlink fail but no exception"))
                EventBus.sendResult(id, false)
            }
        }

        private fun onIdTokenComplete(id: Int, task: Task<GetTokenResult>) {
            if (task.isSuccessful) {
                EventBus.sendResult(id, task.result.token, true)
            } else {
                ErrorReporter.report(task.exception ?: Exception("get token error but no exception"))
                // A failure still sends a result, with a null token, so a listener waiting on this
                // id always hears back.
                EventBus.sendResult(id, null, true)
            }
        }
    }
}
