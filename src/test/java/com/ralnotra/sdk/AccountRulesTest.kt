/*
 * Checks account rules that need no sign-in flow of their own. These cover how AppConfig reads its
 * packed param string and validates, which login type names parse, and how uid prefixes are added
 * and removed. They also cover how server URLs follow the region and which link and unlink
 * requests are refused. A few steps go through Jobs.call only to set or observe the session state
 * that a rule depends on.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.Jobs.answer
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.login.LoginType
import com.ralnotra.sdk.business.login.UserProfile
import com.ralnotra.sdk.common.ErrorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * Only appId, signKey and param vary; the other nine arguments are empty strings or false.
     */
    private fun config(appId: String = "1001", signKey: String = "k", param: String = "") =
        AppConfig(appId, signKey, param, "", "", false, "", "", "", "", "", "")

    @Test
    fun appConfigParsingAndValidation() {
        // Fields are split by ^. The unknown types device and zz are dropped and guest comes
        // first, then the country follows. The test expects 0 to turn Facebook friends off and 1
        // to turn the leaderboard on.
        val c = config(param = "x^device,fb,zz,guest^jp^0^1")
        assertEquals(listOf("guest", "fb"), c.loginTypes)
        assertEquals("jp", c.country)
        assertTrue(!c.isFbFriendsEnabled && c.isLeaderboardEnabled && !c.isAdConsentEnabled)
        // An empty param gives the defaults: guest only, country us, friends on and leaderboard
        // off.
        val d = config()
        assertEquals(listOf("guest"), d.loginTypes)
        assertTrue(d.country == "us" && d.isFbFriendsEnabled && !d.isLeaderboardEnabled)
        d.validate()
        // A blank key counts as missing: a single space fails validation just as an empty appId
        // does.
        for (bad in listOf(config(appId = ""), config(signKey = " "))) {
            val e = runCatching { bad.validate() }.exceptionOrNull()
            assertTrue("$e", e is ErrorInfo && e.message == "sdk appConfig invalid")
        }
    }

    @Test
    fun loginTypesAndUidPrefixes() {
        assertEquals(LoginType.fb, LoginType.parse("fb"))
        assertEquals(LoginType.gp, LoginType.parse("gp"))
        // Parsing is case sensitive and accepts only fb and gp; guest is not a LoginType.
        for (none in listOf("ap", "huawei", "FB", "guest", "zz")) assertNull(none, LoginType.parse(none))
        assertEquals("f:abc", UserProfile.withFriendPrefix("abc"))
        // An id that already carries the d: prefix keeps it instead of gaining f:.
        assertEquals("d:abc", UserProfile.withFriendPrefix("d:abc"))
        assertEquals("abc", UserProfile.stripFriendPrefix("f:abc"))
        // A type without a provider (as "guest") signs in on the device; it is not refused.
        Jobs.call("logout")
        assertTrue(Jobs.call("customLogin zz").answer("callback customLogin 1 success").contains("\"uid\":\"d:"))
    }

    @Test
    fun regionUrls() {
        val host = "http://api.flow998.test"
        // An empty region uses the plain host; any other region is put before it with a hyphen.
        assertEquals("$host/p", SdkState.buildSuffixedUrl("", "/p"))
        assertEquals("http://eu-api.flow998.test/p", SdkState.buildSuffixedUrl("eu", "/p"))
        // The test expects the first two characters of an order id to pick the region, and a
        // one-character id to fall back to the plain host.
        assertEquals("http://ab-api.flow998.test/p", SdkState.buildOrderUrl("ab123", "/p"))
        assertEquals("$host/p", SdkState.buildOrderUrl("a", "/p"))
        Jobs.call("logout")
        SdkState.loginSdk.setRegion("")
        assertEquals("$host/p", SdkState.buildServerUrl("/p"))
        Jobs.call("login").answer("callback login 1")
        // After login, the session's region, us here, chooses the host.
        assertEquals("http://us-api.flow998.test/p", SdkState.buildServerUrl("/p"))
    }

    @Test
    fun sessionAndLinkRules() {
        Jobs.call("login").answer("callback login 1")
        // With a session, an unknown link type is refused by name, and linkSwitch fails when no
        // switch was offered.
        Jobs.call("link zz").answer("callback link 0 link type invalid")
        Jobs.call("linkSwitch 1").answer("callback linkSwitch 0 fail")
        var unlink = ""
        Flow998_SDK.unlink("zz") { r, m, _ -> unlink = "$r $m" }
        Jobs.host.idle(300)
        assertEquals("0 link type invalid", unlink)
        Jobs.call("logout")
        // Without a session, unlinking even a valid type answers not ready.
        Flow998_SDK.unlink("fb") { r, m, _ -> unlink = "$r $m" }
        Jobs.host.idle(300)
        assertEquals("0 not ready", unlink)
    }
}
