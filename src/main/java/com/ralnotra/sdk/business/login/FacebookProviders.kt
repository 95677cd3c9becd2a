/*
 * Checks that the Facebook access token and the current Firebase user belong to the same Facebook
 * account, and uses that token for leaderboard friend sync only when they match. It also maps
 * Firebase provider ids to LoginType names and back. Both token functions return early when there
 * is no token or it has expired. FacebookProviders only forwards to the top-level functions.
 */
package com.ralnotra.sdk.business.login

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.leaderboard.LeaderboardSync
import com.ralnotra.sdk.common.ErrorReporter
import com.google.firebase.auth.FirebaseAuth
import io.github.aakira.napier.Napier

/**
 * The Facebook/provider helpers of this file, for callers that name them through an object.
 */
object FacebookProviders {
    /** Re-read from the current Firebase user on every access. */
    val linkedProviders: List<String> get() = getLinkedProviders()

    fun requestFriends() = com.ralnotra.sdk.business.login.requestFriends()

    fun checkFacebookMatch() = com.ralnotra.sdk.business.login.checkFacebookMatch()
}

fun checkFacebookMatch() {
    val fbAccessToken = AccessToken.getCurrentAccessToken()
    if (null == fbAccessToken || fbAccessToken.isExpired) return

    val firebaseUser = FirebaseAuth.getInstance().currentUser
    var needLogout = false
    // When there is no Firebase user or no facebook.com entry, needLogout stays false and nothing
    // happens. If there are several facebook.com entries, the last one decides.
    firebaseUser?.providerData?.forEach {
        if (it.providerId == "facebook.com") {
            needLogout = (it.uid != fbAccessToken.userId)
        }
    }
    if (needLogout) {
        LoginManager.getInstance().logOut()
        ErrorReporter.report(Exception("firebase/fb not matched"))
    }
}

fun requestFriends() {
    val fbAccessToken = AccessToken.getCurrentAccessToken()
    if (null == fbAccessToken || fbAccessToken.isExpired) return

    Napier.d(message = { "asyncRequestFriends, permissions - ${fbAccessToken.permissions}" })

    // Both the Facebook friends flag and the leaderboard flag must be on, and the token must carry
    // the user_friends permission.
    if (!SdkState.appConfig.isFbFriendsEnabled || !SdkState.appConfig.isLeaderboardEnabled) return
    if (!fbAccessToken.permissions.contains("user_friends")) return


    val firebaseUser = FirebaseAuth.getInstance().currentUser
    var readyToRequest = false
    // Unlike checkFacebookMatch, a missing Firebase user or a missing facebook.com entry leaves
    // readyToRequest false, so it is reported as a mismatch.
    firebaseUser?.providerData?.forEach {
        if (it.providerId == "facebook.com") {
            readyToRequest = it.uid == fbAccessToken.userId
        }
    }
    if (!readyToRequest) {
        ErrorReporter.report(Exception("firebase/fb not matched"))
        return
    }

    LeaderboardSync.updateFbFriends(fbAccessToken.userId, fbAccessToken.token)
}

//用FirebaseAuth.getInstance() 取得provider
fun getLinkedProviders():List<String>{
    val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return emptyList()
    val result = mutableListOf<String>()
    // Provider ids other than the two listed are skipped. The order of the list follows
    // providerData, and duplicates are kept.
    firebaseUser.providerData.forEach{ data ->
        when(data.providerId){
            "playgames.google.com"->{
                result.add(LoginType.gp.name)
            }
            "facebook.com"->{
                result.add(LoginType.fb.name)
            }
        }
    }
    return result
}

/**
 * Inverse of the mapping in getLinkedProviders. Every LoginType other than fb and gp has no
 * provider id and yields null.
 */
fun LoginType.toProviderName():String?{
    return when(this){
        LoginType.fb->{
            "facebook.com"
        }
        LoginType.gp->{
            "playgames.google.com"
        }
        else->{
            null
        }
    }
}
