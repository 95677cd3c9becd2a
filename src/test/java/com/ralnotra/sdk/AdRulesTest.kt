/*
 * Checks ad rules without showing ads. It covers how union ids are allocated per ad kind and which
 * platform codes network names map to. It also covers what one revenue report sends to the server
 * and to AppsFlyer, and which banner options the parser keeps.
 */
package com.ralnotra.sdk

import com.appsflyer.AppsFlyerLib
import com.ralnotra.sdk.business.ad.AdAnalytics
import com.ralnotra.sdk.business.ad.AdEvent
import com.ralnotra.sdk.business.ad.AdKind
import com.ralnotra.sdk.business.ad.AdManager
import com.ralnotra.sdk.business.ad.AdUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    @Test
    fun adIdsAndEvents() {
        // Each allocation moves the base on by 20; each kind's id stays fixed and lies on that
        // 20-step grid.
        val base = AdManager.allocateUnionBase()
        assertEquals(base + 20, AdManager.allocateUnionBase())
        assertEquals(AdManager.unionId(AdKind.Inter), AdManager.unionId(AdKind.Inter))
        assertEquals(0, (AdManager.unionId(AdKind.Reward) - AdManager.unionId(AdKind.Inter)) % 20)
        // An empty network name gets 5, the same code as max.
        assertEquals(listOf(7, 5, 5), listOf("admob", "max", "").map(AdManager::platformCode))
        val server = Jobs.host.server.events().size
        val af = AppsFlyerLib.Stand.events().size
        val unit = AdUnit("admob", "3", "unit-9").apply { setName("rp") }
        // runion joins the network and the placement with an underscore. recpm is 0.002 × 1000 =
        // 2, written without decimals.
        AdAnalytics.trackRevenue(unit, AdEvent("flow", "pl", 0.002, "exact"))
        for (i in 0 until 30) if (Jobs.host.server.events().size == server) Jobs.host.idle(100)
        val sent = Jobs.host.server.events().drop(server).single { it.startsWith("/flowsdk/ad ") }
        assertTrue(sent, sent.contains("{\"union\":7,\"code\":\"unit-9\",\"event\":\"revenue\",\"data\":{\"pname\":\"rp\",\"runion\":\"flow_pl\",\"rcode\":\"pl\",\"recpm\":\"2\",\"precision\":\"exact\",\"currency\":\"USD\",\"adtype\":\"3\",\"id\":\"${unit.id}\""))
        // Ad type 3 is reported to AppsFlyer as interstitial.
        assertTrue(AppsFlyerLib.Stand.events().drop(af).any { "$it".contains("af_revenue=0.002, placement=pl, af_adrev_ad_type=interstitial") })
    }

    @Test
    fun bannerOptionsParse() {
        val parsed = Flow998_BannerOptions.parse(
            "[{\"pname\":\"a\",\"color\":-1,\"position\":1},{\"pname\":\"b\",\"color\":4278190335,\"position\":0},{\"pname\":\"c\",\"position\":2},{\"pname\":\"d\"}]"
        )!!
        // A color of -1 leaves the colour unset, and 4278190335, too large for an Int, wraps to
        // 0xFF0000FF.toInt(). Entries with position 2 or with no position are dropped, so only a
        // and b remain, at top and bottom.
        assertEquals(
            listOf(Triple("a", null, Flow998_BannerOptions.Position.TopCenter), Triple("b", 0xFF0000FF.toInt(), Flow998_BannerOptions.Position.BottomCenter)),
            parsed.map { Triple(it.pname, it.color, it.position) }
        )
        // A single object instead of an array gives null.
        assertNull(Flow998_BannerOptions.parse("{\"pname\":\"a\"}"))
    }
}
