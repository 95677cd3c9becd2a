/*
 * Parses leaderboard query entries from JSON and uploads a user's friend credentials to the
 * leaderboard friends endpoint in the background. The upload runs on TaskExecutor. When asked, it
 * is throttled by a per-uid timestamp in prefs, and that timestamp is written only after a
 * successful request. Requests are routed through a CountryRedirect that is built lazily and
 * shared by every call.
 */
package com.ralnotra.sdk.business.leaderboard

import com.ralnotra.sdk.Flow998_DataLbQuery
import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.CountryRedirect
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.JsonUtil
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

internal object LeaderboardSync {
    /**
     * Built on first access from SdkState.region and appConfig.country, so both must be set by
     * then; later changes to them are not picked up.
     */
    internal val redirect by lazy {
        CountryRedirect("lb", SdkState.region, SdkState.appConfig.country)
    }

    fun parseQuery(obj: JsonObject): Flow998_DataLbQuery? {
        val score = JsonUtil.get(obj, "score", -1L)
        // A missing score defaults to -1, so entries with no score, or a score of zero or below,
        // return null and can be dropped by callers; a score of 0 gives null, a score of 5 gives
        // an entry.
        if (score <= 0L) {
            return null
        }
        with(obj) {
            // The Long score is narrowed with toInt, which keeps only the low 32 bits.
            return Flow998_DataLbQuery(
                displayName = JsonUtil.get(obj, "displayName", ""),
                photoUrl = JsonUtil.get(obj, "photoUrl", ""),
                score = score.toInt(),
                country = JsonUtil.get(obj, "country", ""),
                current = JsonUtil.get(obj, "current", false)
            )
        }
    }

    fun updateFbFriends(fbUid: String, accessToken: String, checkInterval: Boolean = false) {
        TaskExecutor.submit {
            Napier.d {
                "updateFbFriends, fb_uid = ${fbUid}"
            }
            // Without a logged-in uid the task ends silently; the uid is needed to key the stored
            // upload time.
            val uid = SdkState.loginSdk.getUid() ?: return@submit
            val lastTime = StorageProvider.of(Storage.PREFS).getLastTime(
                StorageKeys.fbFriendsTimeKey(uid)
            )
            // with the flag set, uploads only when at least 30 minutes have passed since the last upload
            if (checkInterval && System.currentTimeMillis() - lastTime < 1800000L) {
                Napier.w {
                    "updateFbFriends interval too short"
                }
                return@submit
            }
            // The body carries both the friend uid and the access token. The callback gets an
            // error, a response and a message, and only the error is checked.
            ApiRequests.sendRedirectRequest(
                "/proxygo/sdk/leaderboard/friends",
                redirect,
                HttpRequest("POST", ""),
                mapOf("fb_uid" to fbUid, "fb_token" to accessToken),
                4,
                true,
            ) { e, r, msg ->
                if (e != null) {
                    Napier.e {
                        "updateFbFriends fail"
                    }
                } else {
                    // The time is stored only on success, so a failed upload is retried on the
                    // next call even when the interval check is on.
                    StorageProvider.of(Storage.PREFS).setLastTime(
                        StorageKeys.fbFriendsTimeKey(uid),
                        System.currentTimeMillis()
                    )
                }
            }
        }
    }
}
