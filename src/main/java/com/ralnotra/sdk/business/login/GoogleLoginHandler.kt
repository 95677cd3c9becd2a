/*
 * Signs a player into Google Play Games and turns the account's server auth code into a Firebase
 * PlayGamesAuthProvider credential. setCallback builds a client from the companion and tries
 * silent sign-in. If that fails, it starts the interactive sign-in activity, whose result returns
 * through ActivityResultRegistry and EventBus under the same callback id. Both paths end in
 * handleTaskResult, which reads the auth code and hands a credential or an error to finish.
 * execute signs the client out instead.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.business.ActivityResultRegistry
import com.ralnotra.sdk.business.OnActivityResultData
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.Logger
import com.ralnotra.sdk.helper.ResourceHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PlayGamesAuthProvider

internal class GoogleLoginHandler : Request<AuthCredential> {

    companion object GoogleClientProvider {
        private val logger = Logger(GoogleLoginHandler::class)
        /**
         * The lazy block runs at most once. If no activity is current or the resource lookup
         * throws, the error is reported and null stays cached, so every later createClient call
         * returns null.
         */
        private val webClientIdLazy = lazy {
            try {
                val context = ActivityHolder.currentActivity()!!
                ResourceHelper.getString(context, "flow998_res_google_web_client_id")
            } catch (throwable: Throwable) {
                ErrorReporter.report(throwable)
                null
            }
        }

        private val webClientId: String? get() = webClientIdLazy.value

        /**
         * With snapshots true the options ask for the snapshots scope and no server auth code.
         * Otherwise they request a server auth code for the web client id, which getServerAuthCode
         * later reads. Both cases need a current activity.
         */
        fun createClient(snapshots: Boolean = false): GoogleSignInClient? {
            if (webClientId == null)
                return null
            logger.log { "google web client-${webClientId}" }
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            if (snapshots)
                options.requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
            else
                options.requestServerAuthCode(webClientId!!)
            return GoogleSignIn.getClient(ActivityHolder.currentActivity()!!, options.build())
        }
    }

    fun silentSignIn(
        client: GoogleSignInClient,
        finish: (Task<GoogleSignInAccount>?, Throwable?) -> Unit
    ) {

        // Receives either the silent sign-in task or the result of the sign-in activity
        val callbackId = EventBus.get().register { _, data, _ ->
            if (data is OnActivityResultData) {
                if (data.intent == null) {
                    finish(null, Exception("gp signIn callback but data intent is null"))
                    return@register
                }
                // The result intent is turned back into a sign-in task. Its listener is bound to
                // the current activity, so it is dropped if that activity stops before the task
                // completes.
                GoogleSignIn.getSignedInAccountFromIntent(data.intent)
                    .addOnCompleteListener(ActivityHolder.currentActivity()!!) { task ->
                        finish(task, null)
                    }
            } else {
                // Any payload that is not activity-result data is cast unchecked to a sign-in
                // task. This holds only because the silent-sign-in branch below posts the task
                // itself under this callback id.
                finish(
                    data as Task<GoogleSignInAccount>,
                    null
                )
            }
        }
        // The handler is registered first, so callbackId already exists when either branch posts
        // to it or registers it for the activity result.
        client.silentSignIn()
            .addOnCompleteListener(
                ActivityHolder.currentActivity()!!
            ) { task: Task<GoogleSignInAccount> ->
                if (task.isSuccessful) {
                    EventBus.post(callbackId, task, true)
                } else {
                    // Silent sign-in failed: fall back to the interactive sign-in activity (request code 6005)
                    ActivityResultRegistry.register(6005, callbackId)

                    ActivityHolder.currentActivity()!!
                        .startActivityForResult(client.signInIntent, 6005)
                }
            }

    }


    override fun setCallback(finish: (AuthCredential?, Throwable?) -> Unit) {
        val client = GoogleClientProvider.createClient()
        if (client == null) {
            finish(null, Exception("gp login client is null"))
            return
        }

        // e is set only on the null-intent path. In every other case task is non-null, which the
        // !! below relies on.
        silentSignIn(client) { task: Task<GoogleSignInAccount>?, e: Throwable? ->
            if (e != null) {
                finish(null, e)
                return@silentSignIn
            }
            handleTaskResult(task!!, finish)
        }

    }

    private fun handleTaskResult(
        task: Task<GoogleSignInAccount>,
        finish: (AuthCredential?, Throwable?) -> Unit
    ) {
        if (task.isSuccessful) {
            val authCode = getServerAuthCode(task)
            if (authCode == null) {
                finish(null, Exception("gp login authCode empty"))
                return
            }
            val credential = PlayGamesAuthProvider.getCredential(authCode)
            finish(credential, null)
        } else {
            finish(null, task.exception)
        }
    }

    fun getServerAuthCode(task: Task<GoogleSignInAccount>): String? {
        return try {
            // A failed result makes getResult throw, and the catch below turns that into null.
            // handleTaskResult then reports it as an empty auth code.
            val account = task.getResult(ApiException::class.java) ?: return null

            // The games client is created and its popups are attached to the activity window
            // before the code is read. If either step throws, no auth code is returned.
            val providerClient = Games.getGamesClient(ActivityHolder.currentActivity()!!, account)
            providerClient.setViewForPopups(ActivityHolder.activity!!.window.decorView)
            account.serverAuthCode
        } catch (throwable: Throwable) {
            ErrorReporter.report(throwable)
            null
        }
    }

    /**
     * Signs out through a default client without the snapshots scope. A null client is skipped,
     * and failures are only reported.
     */
    override fun execute() {
        try {
            GoogleClientProvider.createClient()?.signOut()
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }
}
