/*
 * Describes a signed-in account: identity and profile fields, a registration time paired with a
 * flag, and operations reporting through event ids.
 */
package com.ralnotra.sdk.business.login

interface LoginSession {
    val newUser: Boolean?
    val photoUrl: String
    val uid: String

    val displayName: String
    val regTime: Pair<Long, Boolean>

    val facebookUid: String?

    fun getProviderProfile(type: LoginType): Pair<String?, String?>?

    fun signOut()

    fun fetchIdToken(eventId: Int)

    fun unlinkProvider(type: LoginType, eventId: Int)
}
