package com.ralnotra.sdk

import com.ralnotra.sdk.Jobs.answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Test
    fun loginTwiceGivesTheSameUid() {
        val first = Jobs.call("login").answer("callback login 1 success")
        val second = Jobs.call("login").answer("callback login 1 success")
        val uid = Regex("\"uid\":\"([^\"]+)\"")
        assertEquals(uid.find(first)!!.groupValues[1], uid.find(second)!!.groupValues[1])
    }

    @Test
    fun localStringSurvives() {
        Jobs.call("localSetString k1 hello")
        assertEquals("return localGetString hello", Jobs.call("localGetString k1").answer("return"))
        assertEquals("return localGetString ", Jobs.call("localGetString missing").answer("return"))
    }
}
