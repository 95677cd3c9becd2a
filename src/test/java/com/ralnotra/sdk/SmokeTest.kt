package com.ralnotra.sdk

import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun resources() {
        val ctx = RuntimeEnvironment.getApplication()
        val id = ctx.resources.getIdentifier("flow998_res_google_web_client_id", "string", ctx.packageName)
        assertEquals("local-web-client-id", ctx.getString(id))
        val md = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA).metaData
        assertEquals("127.0.0.1:18998", md.getString("flow998_api_ip"))
    }
}
