/*
 * Drives the social jobs end to end through plug-in command lines: invites and their counts, an
 * invited install's source and reward, leaderboard scores, and transfer save and load. The
 * companion helpers are shared with SocialRulesTest. login reads the uid from the login callback.
 * serverCall signs and posts a request to the local server as another device or user. inviteLink
 * fetches an invite link's query parameters, and withConversion sets the stored conversion data
 * for one block. Names and device ids carry System.nanoTime, so runs do not reuse earlier server
 * data.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.Jobs.answer
import com.ralnotra.sdk.business.init.ReferralParams
import com.ralnotra.sdk.business.requireInstance
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.http.Codec
import com.ralnotra.sdk.common.util.Clock
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    companion object {
        /** Logs in through the plug-in and returns the uid. */
        fun login(): String = Regex("\"uid\":\"([^\"]+)\"")
            .find(Jobs.call("login").answer("callback login 1 success"))!!.groupValues[1]

        /** A signed request to the stand-in server as another device [did] (user [uid] if given). */
        fun serverCall(path: String, did: String, uid: String?, vararg kv: Pair<String, String>): JSONObject {
            // A sorted map, so the parameters are signed in key order; the extra pairs in kv are
            // merged in.
            val p = sortedMapOf("app_id" to "1001", "time" to "${System.currentTimeMillis() / 1000}", "did" to did, *kv)
            // The token is "x:" followed by the uid and app id joined by '&', encoded with Codec.
            if (uid != null) p["token"] = "x:" + Codec.encode("$uid&1001")
            // The sign is Clock.hash of all key=value pairs concatenated in key order (app_id,
            // did, then time, and so on) with a key appended.
            p["sign"] = Clock.hash(p.entries.joinToString("") { "${it.key}=${it.value}" } + "local-sign-key")
            val c = URL("http://127.0.0.1:18998$path").openConnection() as HttpURLConnection
            c.doOutput = true
            // Posted as a form; values are URL-encoded in UTF-8 but keys are sent as they are.
            c.outputStream.use { o -> o.write(p.entries.joinToString("&") { "${it.key}=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
            return JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
        }

        /** The query parameters of the invite link that user [uid] on [did] gets for invite [name]. */
        fun inviteLink(uid: String, did: String, name: String): Map<String, String> {
            // The link comes back in content.data; the ext "lvl9" given here is what socialFrom
            // later reports.
            val data = serverCall("/sdk/user/inviteInfo", did, uid, "type" to "share", "name" to name, "ext" to "lvl9")
                .getJSONObject("content").getString("data")
            // Each pair after '?' is split at its first '=' and the value URL-decoded, so a value
            // that holds '=' keeps the rest.
            return data.substringAfter('?').split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        }

        /** Runs [block] with the stored conversion data [conversion], then restores it and the social flags. */
        fun withConversion(conversion: String, block: () -> Unit) {
            val storage = Storage.requireInstance()
            val saved = storage.getString("af_conversion")
            // Both social flags are cleared before and after the block, so an earlier bind or
            // reward claim does not change the outcome.
            fun reset() = listOf("social_bound", "social_invite_rewarded").forEach { storage.putBoolean(it, false, true) }
            try {
                reset()
                storage.putString("af_conversion", conversion, true)
                block()
            } finally {
                // A missing earlier value is restored as the empty string.
                storage.putString("af_conversion", saved ?: "", true)
                reset()
            }
        }
    }

    @Test
    fun invitesAreCountedForTheInviteCode() {
        val uid = login()
        val name = "team${System.nanoTime()}"
        // A successful invite answers with an empty data part after "success ".
        assertEquals("callback socialInvite 1 success ", Jobs.call("socialInvite share av $name").answer("callback socialInvite"))
        // A second device installs from the link (campaign "<name>+<inviter code>") and claims.
        val did = "dev${System.nanoTime()}"
        // The campaign is the invite name, '+', and the first 8 characters of the inviter's uid
        // hash, the code the invite is counted under.
        val campaign = "$name+" + Clock.hash(uid).take(8)
        // Code 0 means the server accepted the bind.
        assertEquals(0, serverCall("/sdk/user/bind", did, null, "data" to Clock.encode("$campaign,,invite,$did")).getInt("code"))
        assertEquals(0, serverCall("/sdk/user/validInvite", did, null, "data" to Clock.encode(did)).getInt("code"))
        // Exactly one invite is counted for this name after bind and validInvite.
        assertEquals("callback socialInviteCount 1 success 1", Jobs.call("socialInviteCount $name").answer("callback socialInviteCount"))
    }

    @Test
    fun invitedInstallBindsAndClaimsTheRewardOnce() {
        login()
        val inviter = "inviter${System.nanoTime()}"
        // The inviter uid is made up for this test, so no invite is counted for it before this
        // claim.
        val link = inviteLink(inviter, "dev$inviter", "club")
        // Conversion data built from the link's c, af_sub1 and af_sub2, as an install from that
        // link would store it.
        val conversion = ReferralParams("invite", link.getValue("c"), link.getValue("af_sub1"), link.getValue("af_sub2"))
        withConversion(conversion.toString()) {
            // Not bound yet: the server has no invite for this device and refuses the claim.
            assertEquals("callback socialInviteReward 0 fail ", Jobs.call("socialInviteReward").answer("callback socialInviteReward"))
            // The invite code is the part of c after '+'.
            val code = link.getValue("c").substringAfter('+')
            // socialFrom reports from 1 with the code and the ext given when the link was made;
            // after it, the reward claim that failed now succeeds.
            assertEquals("callback socialFrom 1 success {\"from\":1,\"name\":\"$code\",\"ext\":\"lvl9\"}",
                Jobs.call("socialFrom").answer("callback socialFrom"))
            assertEquals("callback socialInviteReward 1 success ", Jobs.call("socialInviteReward").answer("callback socialInviteReward"))
            // Exactly one invite is counted for the inviter.
            assertEquals(1, Jobs.host.server.inviteCount(inviter))
            // A later claim answers from the stored flag: it needs no server.
            Jobs.host.server.stop()
            try {
                assertEquals("callback socialInviteReward 1 success ", Jobs.call("socialInviteReward").answer("callback socialInviteReward"))
            } finally {
                // Restarted in finally so later tests still have a server.
                Jobs.host.server.start()
            }
        }
    }

    @Test
    fun scoreReachesTheRankedList() {
        login()
        val rival = "rival${System.nanoTime()}"
        // The rival posts a score of 150 before this user scores 100.
        serverCall("/proxygo/sdk/leaderboard/user", "dev$rival", rival, "score" to Clock.encode("150_^dev$rival"), "displayname" to rival)
        // Size 100 lets both rows fit in one page.
        Jobs.call("lbQueryInit {\"type\":\"global\",\"size\":100}")
        Jobs.call("lbScore 100")
        // The JSON array follows "success " in the answer line.
        val list = JSONArray(Jobs.call("lbGlobalQuery 0").answer("callback lbGlobalQuery 1 success ").substringAfter("success "))
        val rows = (0 until list.length()).map { list.getJSONObject(it) }
        // current marks this user's row.
        val me = rows.indexOfFirst { it.getBoolean("current") }
        assertEquals(100, rows[me].getInt("score"))
        // The rival's higher score puts its row above this user's.
        assertTrue(rows.indexOfFirst { it.getString("displayName") == rival } in 0 until me)
        // Rows are expected in descending score order.
        assertEquals(rows.map { it.getInt("score") }.sortedDescending(), rows.map { it.getInt("score") })
        // Each row carries exactly these five keys.
        assertEquals(setOf("displayName", "photoUrl", "score", "country", "current"), rows[me].keys().asSequence().toSet())
    }

    @Test
    fun transferLoadAnswersWhatWasSaved() {
        login()
        // With nothing saved yet, load fails.
        assertEquals("callback transferLoad 0 fail ", Jobs.call("transferLoad").answer("callback transferLoad"))
        assertEquals("callback transferSave 1 success ", Jobs.call("transferSave {\"lv\":3}").answer("callback transferSave"))
        assertEquals("callback transferLoad 1 success {\"lv\":3}", Jobs.call("transferLoad").answer("callback transferLoad"))
        // After a save, getUser's return line reports hasData true.
        assertTrue(Jobs.call("getUser").answer("return getUser").contains("\"hasData\":true"))
    }
}
