/*
 * Checks the social rules with the helpers of SocialJobsTest. It covers how referral parameters
 * round-trip through their text form and map to a source type, and which conversion data
 * socialFrom refuses or reports as organic. It also covers how leaderboard options are validated
 * and how pages are walked. The paging test posts scores of 2000000001 and 2000000000, so those
 * two users hold the top two places above the scores posted by other tests.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.Jobs.answer
import com.ralnotra.sdk.SocialJobsTest.Companion.inviteLink
import com.ralnotra.sdk.SocialJobsTest.Companion.login
import com.ralnotra.sdk.SocialJobsTest.Companion.serverCall
import com.ralnotra.sdk.SocialJobsTest.Companion.withConversion
import com.ralnotra.sdk.business.init.ReferralParams
import com.ralnotra.sdk.common.util.Clock
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialRulesTest {
    @Test
    fun referralParamsSurviveStorageAndGiveTheSourceType() {
        val p = ReferralParams("invite", "club+ab12cd34", "sub1", "lvl9")
        // toString and parse invert each other for a full set of four fields.
        assertEquals(p, ReferralParams.parse(p.toString()))
        // Source "invite" gives 1, "share" 2, and any other source, including empty, 0.
        assertEquals(listOf(1, 2, 0, 0), listOf("invite", "share", "googleadwords_int", "").map { ReferralParams(it, "", "", "").sourceType })
        // Text with only three comma-separated fields does not parse.
        assertNull(ReferralParams.parse("a,b,c"))
    }

    @Test
    fun socialFromRefusesUnknownAndOwnInviteCodesAndAnswersOrganicInstalls() {
        val uid = login()
        val own = inviteLink(uid, "unused", "mine")
        // An unknown invite code and the user's own code are both refused; empty conversion data
        // reads as organic, from 0.
        val cases = mapOf(
            ReferralParams("invite", "club+zz999999", "nolink", "") to "callback socialFrom 0 fail ",
            ReferralParams("share", own.getValue("c"), own.getValue("af_sub1"), "") to "callback socialFrom 0 fail ",
            ReferralParams("", "", "", "") to "callback socialFrom 1 success {\"from\":0}",
        )
        for ((conversion, expected) in cases) withConversion(conversion.toString()) {
            assertEquals(expected, Jobs.call("socialFrom").answer("callback socialFrom"))
        }
        // Nothing stored: the answer waits for the AppsFlyer stand-in's (organic) conversion data.
        withConversion("") {
            assertEquals("callback socialFrom 1 success {\"from\":0}", Jobs.call("socialFrom").answer("callback socialFrom"))
        }
    }

    @Test
    fun leaderboardOptionsAndPaging() {
        // Rejected: no type, size 0, type friends, and text that is not JSON.
        for (bad in listOf("{\"limit\":10}", "{\"type\":\"global\",\"size\":0}", "{\"type\":\"friends\",\"size\":5}", "x"))
            assertNull(Flow998_LbQueryInitOptions.parse(bad))
        // numOfBeforeUser is read when it is given, next to the size.
        assertEquals(Flow998_LbQueryInitOptions(5, numOfBeforeUser = 2), Flow998_LbQueryInitOptions.parse("{\"type\":\"global\",\"size\":5,\"numOfBeforeUser\":2}"))

        login()
        val top = listOf(2_000_000_001, 2_000_000_000).map { score ->
            "top$score-${System.nanoTime()}".also { u -> serverCall("/proxygo/sdk/leaderboard/user", "dev$u", u, "score" to Clock.encode("${score}_^dev$u"), "displayname" to u) }
        }
        // Returns the display name of the first row of the next page in direction flag.
        fun next(flag: Int) = JSONArray(Jobs.call("lbGlobalQuery $flag").answer("callback lbGlobalQuery 1 success ").substringAfter("success "))
            .getJSONObject(0).getString("displayName")
        Jobs.call("lbQueryInit {\"type\":\"global\",\"size\":1}")
        // Each down-query continues after the last row shown; re-initialising starts over.
        assertEquals(top, listOf(next(0), next(0)))
        Jobs.call("lbQueryInit {\"type\":\"global\",\"size\":1}")
        assertEquals(top[0], next(0))
        // The first query sets both ends, so paging the other way continues from it.
        Jobs.call("lbQueryInit {\"type\":\"global\",\"size\":1}")
        assertEquals(top, listOf(next(1), next(0)))
    }
}
