package com.ralnotra.sdk

import com.ralnotra.sdk.business.login.UserProfile
import com.ralnotra.sdk.common.util.asJsonObjOrNull
import com.ralnotra.sdk.common.util.getStringOrNull

class Flow998_UpdateUserOptions internal constructor(
    val name: String?,
    photo: String?
) {
    /**
     * photo is encoded once here with UserProfile.toPhotoUrl, while name is kept as given. A null
     * photo stays null.
     */
    val photo = photo?.let { UserProfile.toPhotoUrl(it) }
    companion object {
        @JvmStatic
        fun parse(s: String): Flow998_UpdateUserOptions? {
            // Input that is not a JSON object yields null. Missing fields become null rather than
            // failing.
            val obj = s.asJsonObjOrNull() ?: return null
            return Flow998_UpdateUserOptions(
                name = obj.getStringOrNull("name"),
                photo = obj.getStringOrNull("photo")
            )
        }
    }
}
