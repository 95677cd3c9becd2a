/*
 * Drives the account commands and other plug-in commands end to end through Jobs.call, which takes
 * a command line and yields answer lines. The tests read those lines with answer, which picks out
 * the whole line that starts with the given text. Requests that reach the server are read back
 * from Jobs.host.server.events(), each starting with its path. The tests share the host's session,
 * so many begin with logout or login to set the state they need. Tests that change system
 * properties or remote config undo the change in finally blocks.
 */
package com.ralnotra.sdk

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralnotra.sdk.Jobs.answer
import com.ralnotra.sdk.business.FlowEvent
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.storage.Storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Captures the uid field's value, which may be empty; uidOf fails with a NullPointerException
     * when a line has no uid field at all.
     */
    private val uid = Regex("\"uid\":\"([^\"]*)\"")
    private fun uidOf(line: String) = uid.find(line)!!.groupValues[1]

    /** Runs [block] with the system property [name] set to [value], then clears it. */
    private fun <T> withSetting(name: String, value: String, block: () -> T): T {
        // The finally block removes the property even when the block fails, so a setting does not
        // leak into later tests.
        System.setProperty(name, value)
        try {
            return block()
        } finally {
            System.clearProperty(name)
        }
    }

    /** Signs in a fresh Facebook account of the stand-in (new user id each time). */
    private fun <T> withFacebookUser(block: () -> T): T = withSetting("facebook.userId", "fb${System.nanoTime()}", block)

    @Test
    fun initAnswersTheInitData() {
        // The answer must carry the platform, the app version from the options and the enabled
        // login types.
        val given = Jobs.call("init {\"appv\":\"3.0\",\"hideSdkPrivacy\":false,\"useRegion\":false}").answer("callback init 1 success")
        assertTrue(given, given.contains("\"os\":\"android\"") && given.contains("\"appv\":\"3.0\"") && given.contains("\"login_types\":\"guest,fb,gp\""))
        // Options that do not parse fall back to options with an empty appv.
        assertTrue(Jobs.call("init notjson").answer("callback init 1").contains("\"appv\":\"\""))
        // A command whose first word is Bridge takes the Unity form, with the version as the next
        // word. It answers with a line starting "unity Bridge" instead of a callback line.
        assertTrue(Jobs.call("init Bridge 2.0 x").answer("unity Bridge").contains("\"appv\":\"2.0\""))
    }

    @Test
    fun startReportsReachTheServer() {
        // No command is sent in this test: the start and install-referrer reports are expected to
        // have been posted when the host started.
        val events = Jobs.host.server.events()
        assertTrue(events.toString(), events.any { it.startsWith("/flowsdk/start") && it.contains("\"f\":\"1\"") })
        assertTrue(events.toString(), events.any { it.startsWith("/flowsdk/event") && it.contains("\"install_ref\"") })
    }

    @Test
    fun loginTwiceGivesTheSameUid() {
        // The callback is cleared first, so the assertion below proves that login itself registers
        // the charge callback.
        SdkState.chargeCallback.value = null
        val first = Jobs.call("login").answer("callback login 1 success")
        val second = Jobs.call("login").answer("callback login 1 success")
        // The second login must keep the same user instead of creating a new one.
        assertEquals(uidOf(first), uidOf(second))
        assertNotNull("charge callback registered", SdkState.chargeCallback.value)
    }

    @Test
    fun facebookLoginFinishesThroughActivityResult() = withFacebookUser {
        // Starts without a session, so the answer comes from a fresh Facebook sign-in.
        Jobs.call("logout")
        val login = Jobs.call("customLogin fb").answer("callback customLogin 1 success")
        // Accounts from a provider carry the f: prefix, the one UserProfile.withFriendPrefix adds.
        assertTrue(login, uidOf(login).startsWith("f:"))
        assertEquals(listOf("fb"), Flow998_SDK.getLinkedList())
        // The friends upload follows the login, and its time is stored when it succeeds.
        val friendsTime = { StorageProvider.of(Storage.PREFS).getLastTime(StorageKeys.fbFriendsTimeKey(uidOf(login))) }
        // Polls for up to 3 seconds (30 waits of 100 ms) and stops as soon as a time is stored; 0
        // means the upload has not finished.
        for (i in 0 until 30) if (friendsTime() == 0L) Jobs.host.idle(100)
        assertTrue(friendsTime() > 0L)
    }

    @Test
    fun playGamesLoginFinishesThroughActivityResult() = withSetting("google.account", "p${System.nanoTime()}@x.test") {
        Jobs.call("logout")
        // The start answers Google's sign-in screen (request 6005) with the google.account account.
        val login = Jobs.call("customLogin gp").answer("callback customLogin 1 success")
        assertTrue(login, uidOf(login).startsWith("f:"))
        // Only gp is linked, so the list is exactly [gp].
        assertEquals(listOf("gp"), Flow998_SDK.getLinkedList())
    }

    @Test
    fun customLoginTokenResumesOnlyASession() {
        val login = Jobs.call("login").answer("callback login 1")
        // With a session, customLoginToken answers the login's uid; after logout the same command
        // fails with code 0.
        assertEquals(uidOf(login), uidOf(Jobs.call("customLoginToken").answer("callback customLoginToken 1 success")))
        Jobs.call("logout")
        Jobs.call("customLoginToken").answer("callback customLoginToken 0 login fail")
    }

    @Test
    fun updateUserThenLogoutThenLoginAgain() {
        Jobs.call("login").answer("callback login 1")
        Jobs.call("updateUser Bob http://x.test/b.png").answer("callback updateUser 1 success")
        val user = Jobs.call("getUser").answer("return getUser")
        assertTrue(user, user.contains("\"displayName\":\"Bob\"") && user.contains("\"photoUrl\":\"http://x.test/b.png\""))
        Jobs.call("logout").answer("callback logout 1 success")
        // After logout, getUser still answers, but with an empty uid field.
        assertEquals("", uidOf(Jobs.call("getUser").answer("return getUser")))
        Jobs.call("login").answer("callback login 1 success")
    }

    @Test
    fun linkAndUnlinkChangeTheLinkedList() = withFacebookUser {
        Jobs.call("logout")
        Jobs.call("login").answer("callback login 1")
        // The Facebook id stays fixed for the whole block, so link attaches that account to the
        // guest session.
        Jobs.call("link fb").answer("callback link 1 success")
        assertEquals(listOf("fb"), Flow998_SDK.getLinkedList())
        var unlinked = -1
        // unlink is called directly so its callback can be seen; r is the result code and stays -1
        // if the callback never runs.
        Flow998_SDK.unlink("fb") { r, _, _ -> unlinked = r }
        // Idles 500 ms so the asynchronous unlink can answer before the checks run.
        Jobs.host.idle(500)
        assertEquals(1, unlinked)
        assertEquals(emptyList<String>(), Flow998_SDK.getLinkedList())
    }

    @Test
    fun linkingAnOwnedCredentialOffersTheSwitch() = withFacebookUser {
        Jobs.call("logout")
        // The first sign-in makes a uid that owns this Facebook account.
        val owner = uidOf(Jobs.call("customLogin fb").answer("callback customLogin 1"))
        Jobs.call("logout")
        Jobs.call("login").answer("callback login 1")
        // The guest session then tries to link a credential that another uid owns; the code 2
        // answer offers a switch.
        Jobs.call("link fb").answer("callback link 2 account already linked")
        // linkSwitch 1 accepts the offer and moves the session to the owner's uid, which getUser
        // then also reports.
        val switched = Jobs.call("linkSwitch 1").answer("callback linkSwitch 1 success")
        assertEquals(owner, uidOf(switched))
        assertEquals(owner, uidOf(Jobs.call("getUser").answer("return getUser")))
    }

    @Test
    fun localStringSurvives() {
        Jobs.call("localSetString k1 hello")
        assertEquals("return localGetString hello", Jobs.call("localGetString k1").answer("return"))
        // A missing key answers an empty string, which leaves only a trailing space after the
        // command name.
        assertEquals("return localGetString ", Jobs.call("localGetString missing").answer("return"))
    }

    @Test
    fun pushEventReachesTheServer() {
        val name = "ev${System.nanoTime()}"
        Jobs.call("pushEvent $name {\"level\":7}")
        // Of the three events, only the first is expected on the server: the one named null and
        // the one whose params are not JSON send nothing.
        Jobs.call("pushEvent null {\"level\":8}")
        Jobs.call("pushEvent ${name}b notjson")
        Jobs.host.idle(500)
        // The filter would catch all three if they were sent: the second by its level field and
        // the third by the name prefix. So a size of 1 proves only the first went out.
        val sent = Jobs.host.server.events().filter { it.contains("\"level\"") || it.contains(name) }
        assertEquals(1, sent.size)
        // Param values arrive as text: the number 7 is sent as "7".
        assertTrue(sent[0], sent[0].startsWith("/flowapp/event") && sent[0].contains("\"event\":\"$name\"") && sent[0].contains("\"level\":\"7\""))
    }

    @Test
    fun abtestConfigMergesRemoteConfigValues() {
        val config = FirebaseRemoteConfig.getInstance()
        try {
            FirebaseRemoteConfig.setLocalValue("js_content", "{\"a\":\"1\",\"b\":\"2\"}")
            FirebaseRemoteConfig.setLocalValue("ab_content", "{\"b\":\"3\"}")
            config.fetchAndActivate()
            // Keys in ab_content override those in js_content: b becomes 3 while a keeps 1.
            Jobs.call("abtestConfig").answer("callback abtestConfig 1 success {\"a\":\"1\",\"b\":\"3\"}")
        } finally {
            // Clearing both values and activating again leaves no remote config, which the final
            // call answers as an empty object.
            FirebaseRemoteConfig.setLocalValue("js_content", null)
            FirebaseRemoteConfig.setLocalValue("ab_content", null)
            config.fetchAndActivate()
        }
        Jobs.call("abtestConfig").answer("callback abtestConfig 1 success {}")
    }

    @Test
    fun requestReviewAnswersThroughTheReviewFlow() {
        Jobs.call("requestReview")
        // The plug-in call takes no callback; the same request with one shows the answer.
        var ret = -1
        // Posts the same event that the plug-in command triggers, but with a callback, so the
        // result code can be seen; 1 is the expected success.
        EventBus.post<Any>(FlowEvent.RequestView.ordinal) { r, _, _ -> ret = r }
        Jobs.host.idle(500)
        assertEquals(1, ret)
    }

    @Test
    fun resumeOffersADownloadedUpdate() {
        val activity = Jobs.host.activity.get()
        // The property is set for this test only and cleared in finally, so other tests see no
        // update.
        System.setProperty("appupdate.versionCode", "999")
        try {
            val updates = AppUpdateManagerFactory.create(activity)
            // A flexible update downloaded in an earlier session waits to be installed.
            updates.startUpdateFlowForResult(updates.appUpdateInfo.result, 0, activity, 1)
            Jobs.host.idle(200)
            // The resume should show the install prompt, which is checked as Robolectric's latest
            // popup window.
            Jobs.host.activity.pause().resume()
            Jobs.host.idle(500)
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true)
            // Completes the update so it does not stay pending for later tests.
            updates.completeUpdate()
        } finally {
            System.clearProperty("appupdate.versionCode")
        }
    }

    @Test
    fun policyUrlsComeFromSettings() {
        assertEquals("return getPrivacyURL http://api.flow998.test/privacy", Jobs.call("getPrivacyURL").answer("return"))
        assertEquals("return getUserURL http://api.flow998.test/user", Jobs.call("getUserURL").answer("return"))
    }
}
