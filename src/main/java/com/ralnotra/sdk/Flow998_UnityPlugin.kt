/*
 * Exposes the SDK to Unity as static JVM methods. Each method turns the nullable strings, JSON
 * text and integer flags that Unity passes into the arguments Flow998_SDK expects, then forwards
 * the call. Results come back through Flow998_UnityCallback.onFinish as a code, a message and a
 * data string. A null data value always reaches Unity as an empty string, and structured data is
 * sent as JSON or through toString. Native ad results take a different route: they are pushed to a
 * Unity object with UnitySendMessage. The object keeps no state of its own.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.SdkInfo
import com.ralnotra.sdk.common.util.ErrorMapper
import com.ralnotra.sdk.common.util.JsonUtil
import com.unity3d.player.UnityPlayer
import io.github.aakira.napier.Napier
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unity 集成静态代理。
 *
 * 回调三参约定：(code: Int, msg: String, data: String)，复杂数据以 JSON 编码。
 */
object Flow998_UnityPlugin {

    // ========== 广告变现 ==========

    @JvmStatic
    fun bannerAdInit(params: String?) {
        // If params is null, or parsing returns null, the call ends silently and no banner is set
        // up.
        val opts = params?.let { Flow998_BannerOptions.parse(it) } ?: return
        Flow998_SDK.bannerAdInit(opts)
    }

    @JvmStatic
    fun bannerAdShow(pnames: String?) {
        // pnames must be a JSON array string, so ["a","b"] becomes the list [a, b]. Any exception
        // thrown while parsing or showing goes to ErrorReporter and is not passed back to Unity.
        runCatching {
            val jsonArray = JSONArray(pnames)
            val list = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                // Entries for which optString yields null are skipped, so the list can be shorter
                // than the array.
                jsonArray.optString(i, null)?.let { list.add(it) }
            }

            Flow998_SDK.bannerAdShow(list)
        }.onFailure {
            ErrorReporter.report(it)
        }
    }

    @JvmStatic
    fun bannerAdFitHeightPx(): Int = Flow998_SDK.bannerAdFitHeightPx()

    @JvmStatic
    fun fullVideoAdPreload(pname: String?) {
        // A null pname is forwarded as an empty string, not as null.
        Flow998_SDK.fullVideoAdPreload(pname ?: "")
    }

    @JvmStatic
    fun fullVideoAdShow(unionId: String?, pname: String?, cb: Flow998_UnityCallback) {
        // Null ids become empty strings, and a null result data becomes an empty string before it
        // reaches Unity.
        Flow998_SDK.fullVideoAdShow(unionId ?: "", pname ?: "") { code, msg, data ->
            Napier.d { "UnityPlugin fullVideoAdShow callback data: $code" }

            cb.onFinish(code, msg, data ?: "")
        }
    }

    @JvmStatic
    fun appOpenAdLoad() {
        Flow998_SDK.appOpenAdLoad()
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, cb: Flow998_UnityCallback) {
        // Unlike the other ad calls, pname is non-null here and is passed through unchanged.
        Flow998_SDK.appOpenAdStart(pname) { code, msg, data ->
            cb.onFinish(code, msg, data ?: "")
        }
    }

    @JvmStatic
    fun appOpenAdStop() {
        Flow998_SDK.appOpenAdStop()
    }

    @JvmStatic
    fun rewardAdPreLoad(pname: String?, callback: Flow998_UnityCallback?) {
        // Without a callback, the overload with no completion handler is used, so Unity receives
        // no preload result.
        if (callback != null) {
            Flow998_SDK.rewardAdPreload(pname ?: "") { code, msg, data ->
                Napier.d { "UnityPlugin rewardAdPreLoad callback data: $code" }
                callback.onFinish(code, msg, data ?: "")
            }
        } else {
            Flow998_SDK.rewardAdPreload(pname ?: "")
        }
    }

    @JvmStatic
    fun rewardAdShow(unionId: String?, pname: String?, cb: Flow998_UnityCallback) {
        Flow998_SDK.rewardAdShow(unionId ?: "", pname ?: "") { code, msg, data ->
            Napier.d { "UnityPlugin rewardAdShow callback data: $code" }

            cb.onFinish(code, msg, data ?: "")
        }
    }

    @JvmStatic
    fun nativeAdShow(
        type: Int,
        unionId: String,
        pname: String,
        data: String,
    ) {
        Napier.d { "UnityPlugin nativeAdShow - $type,$unionId,$pname,$data" }

        // Type 1 shows a reward ad. Every other value shows a full video ad with the extra flag
        // set to false.
        if (type == 1) {
            Flow998_SDK.rewardAdShow(unionId, pname) { code, _, _ ->
                Napier.d { "UnityPlugin nativeAdShow reward callback data: $code" }
                // Only the code is kept, flattened to 1 for success and 0 otherwise. For example,
                // code 1, type 2 and data abc give "1,2,abc". The SDK's msg and data are dropped,
                // and the caller's own data is echoed back.
                val message = "${if (code == 1) "1" else "0"},$type,$data"
                // The result goes to the OnAdCallback method of the Unity object named by
                // SdkInfo.unityTarget, not through a Flow998_UnityCallback.
                UnityPlayer.UnitySendMessage(SdkInfo.unityTarget, "OnAdCallback", message)
            }
        } else {
            Flow998_SDK.fullVideoAdShow(unionId, pname, false) { code, _, _ ->
                Napier.d { "UnityPlugin nativeAdShow inter callback data: $code" }
                val message = "${if (code == 1) "1" else "0"},$type,$data"
                UnityPlayer.UnitySendMessage(SdkInfo.unityTarget, "OnAdCallback", message)
            }
        }
    }

    @JvmStatic
    fun requestReview() {
        Flow998_SDK.requestReview()
    }

    // ========== init / 用户 / 事件 ==========

    @JvmStatic
    fun init(params: String?, cb: Flow998_UnityCallback) {
        // A null params string, or one that parses to null, falls back to options built from an
        // empty string, so init still runs.
        val options = params?.let { Flow998_InitOptions.parse(it) } ?: Flow998_InitOptions("")

        Flow998_SDK.init(options) { code, msg, data ->
            Napier.d { "UnityPlugin init data: $data" }

            // Init result data is sent as its toString form, or as an empty string when null.
            cb.onFinish(code, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun getUser(): String {
        return Flow998_SDK.getUser().toString()
    }

    @JvmStatic
    fun updateUser(nick: String?, avatarURL: String?, cb: Flow998_UnityCallback) {
        // Both nick and avatarURL may be null and are passed into the options unchanged.
        val options = Flow998_UpdateUserOptions(nick, avatarURL)

        Flow998_SDK.updateUser(options) { code, msg, data ->
            Napier.d { "UnityPlugin updateUser callback data: $code" }

            cb.onFinish(code, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun logout(cb: Flow998_UnityCallback) {
        Flow998_SDK.logout { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }

    @JvmStatic
    fun pushEvent(
        event: String?,
        params: String?,
    ) {
        // Without an event name nothing is pushed.
        event ?: return

        // If params is null, or ErrorMapper returns null for it, the event is dropped entirely.
        // Otherwise each value is converted with JsonUtil.toValue into a new mutable map, which is
        // then pushed.
        params?.let { ErrorMapper.parseJsonObject(it) }?.let {
            val newMap =
                it
                    .mapValues { (_, value) ->
                        JsonUtil.toValue(value)
                    }.toMutableMap()

            Flow998_SDK.pushEvent(event, newMap)
        }
    }

    @JvmStatic
    fun getPrivacyURL(): String {
        return Flow998_SDK.getPrivacyURL()
    }

    @JvmStatic
    fun getUserURL(): String {
        return Flow998_SDK.getUserURL()
    }

    /**
     * 以 JSON 数组字符串返回关联列表（不含列表最后一项）。
     */
    @JvmStatic
    fun getLinkedList(): String {
        val arr = Flow998_SDK.getLinkedList().toTypedArray()
        val array = JSONArray()
        // The loop stops one short of the end, so [a, b, c] yields ["a","b"]. An empty or one-item
        // list yields [], because the range is then empty.
        for (i in 0 until arr.size-1) {
            array.put(arr[i])
        }
        return array.toString()
    }

    @JvmStatic
    fun localSetString(
        key: String,
        value: String,
    ) {
        Flow998_SDK.localSetString(key, value)
    }

    @JvmStatic
    fun localGetString(key: String): String {
        // A missing value is returned to Unity as an empty string.
        return Flow998_SDK.localGetString(key) ?: ""
    }

    @JvmStatic
    fun abtestConfig(cb: Flow998_UnityCallback) {
        Flow998_SDK.abtestConfig { code, msg, data ->
            Napier.d { "UnityPlugin abtest: $data" }

            // A null result becomes an empty string. Otherwise data is wrapped in a JSONObject and
            // serialized before being handed to Unity.
            val str = data?.let {
                JSONObject(it).toString()
            } ?: ""

            cb.onFinish(code, msg, str)
        }
    }

    // ========== 排行榜 ==========

    @JvmStatic
    fun lbQueryInit(paramsJson: String?) {
        // A null options string is logged as an error and no leaderboard query is initialized.
        if (paramsJson == null) {
            Napier.e { "lbQueryInit options empty" }
            return
        }
        // If parsing returns null, the raw JSON is logged and lbQueryInit is not called.
        val opts = Flow998_LbQueryInitOptions.parse(paramsJson)
        if (opts != null) {
            Flow998_SDK.lbQueryInit(opts)
        } else {
            Napier.e { "lbQueryInit option invalid - $paramsJson" }
        }
    }

    @JvmStatic
    fun lbScore(score: Int) {
        Flow998_SDK.lbScore(score)
    }

    @JvmStatic
    fun lbGlobalQuery(up: Int, cb: Flow998_UnityCallback) {
        // Only up == 1 counts as true; any other integer counts as false.
        Flow998_SDK.lbGlobalQuery(up == 1) { code, msg, data ->
            Napier.d { "UnityPlugin lbGlobalQuery callback data - $code"}
            // The query result is encoded by Flow998_DataLbQuery, and a null result reaches Unity
            // as an empty string.
            val json = data?.let { Flow998_DataLbQuery.encode(it) }
            cb.onFinish(code, msg, json ?: "")
        }
    }

    // ========== transfer ==========

    @JvmStatic
    fun transferSave(data: String, cb: Flow998_UnityCallback) {
        // Any data from the SDK is ignored, so Unity always gets an empty data string.
        Flow998_SDK.transferSave(data) { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }

    @JvmStatic
    fun transferLoad(cb: Flow998_UnityCallback) {
        // A null loaded value reaches Unity as an empty string.
        Flow998_SDK.transferLoad { code, msg, data ->
            cb.onFinish(code, msg, data ?: "")
        }
    }

    // ========== 账号 ==========

    @JvmStatic
    fun login(loginCb: Flow998_UnityCallback, chargeCb: Flow998_UnityCallback?) {
        // The two-callback overload is used only when a charge callback is given. Otherwise charge
        // results are not routed to Unity by this call.
        if (chargeCb != null) {
            Flow998_SDK.login({ code, msg, data ->
                Napier.d { "UnityPlugin login: $data" }
                loginCb.onFinish(code, msg, data?.toString() ?: "")
            }, { code, msg, data ->
                Napier.d{ "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(code, msg, data?.toString() ?: "")
            })
        } else {
            Flow998_SDK.login { code, msg, data ->
                Napier.d { "UnityPlugin login: $data" }
                loginCb.onFinish(code, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun linkSwitch(switchAccount: Int, cb: Flow998_UnityCallback) {
        // Only 1 switches to the linked account. Any other int means false.
        Flow998_SDK.linkSwitch(switchAccount == 1) { code, msg, data ->
            cb.onFinish(code, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun socialFrom(cb: Flow998_UnityCallback) {
        Flow998_SDK.socialFrom { code, msg, data ->
            cb.onFinish(code, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun socialInviteReward(cb: Flow998_UnityCallback) {
        Flow998_SDK.socialInviteReward { code, msg, data ->
            cb.onFinish(code, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun socialInvite(type: String?, token: String?, channel: String?, cb: Flow998_UnityCallback) {
        // A null type becomes an empty string, while token and channel are forwarded as they are,
        // including null.
        Flow998_SDK.socialInvite(type ?: "", token, channel) { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }

    @JvmStatic
    fun socialInviteCount(channel: String?, cb: Flow998_UnityCallback) {
        // The invite count is sent as its toString form, or as an empty string when null.
        Flow998_SDK.socialInviteCount(channel) { code, msg, count ->
            cb.onFinish(code, msg, count?.toString() ?: "")
        }
    }

    @JvmStatic
    fun link(type: String, cb: Flow998_UnityCallback) {
        // The SDK's data is ignored, and Unity receives an empty data string.
        Flow998_SDK.link(type) { code, msg, _ ->
            cb.onFinish(code, msg, "")
        }
    }

    @JvmStatic
    fun customLogin(
        type: String,
        loginCb: Flow998_UnityCallback,
        chargeCb: Flow998_UnityCallback?,
    ) {
        // This follows the same split as login: the charge callback is attached only when it is
        // non-null.
        if (chargeCb != null) {
            Flow998_SDK.customLogin(type, { code, msg, data ->
                Napier.d { "UnityPlugin customLogin: $data" }
                loginCb.onFinish(code, msg, data?.toString() ?: "")
            }, { code, msg, data ->
                Napier.d { "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(code, msg, data?.toString() ?: "")
            })
        } else {
            Flow998_SDK.customLogin(type) { code, msg, data ->
                Napier.d { "UnityPlugin customLogin: $data" }
                loginCb.onFinish(code, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun customLoginToken(loginCb: Flow998_UnityCallback, chargeCb: Flow998_UnityCallback?) {
        // Here too, the two-callback overload is chosen only when a charge callback exists.
        if (chargeCb != null) {
            Flow998_SDK.customLoginToken({ code, msg, data ->
                Napier.d { "UnityPlugin customLoginToken: $data" }
                loginCb.onFinish(code, msg, data?.toString() ?: "")
            }, { code, msg, data ->
                Napier.d { "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(code, msg, data?.toString() ?: "")
            })
        } else {
            Flow998_SDK.customLoginToken { code, msg, data ->
                Napier.d { "UnityPlugin customLoginToken: $data" }
                loginCb.onFinish(code, msg, data?.toString() ?: "")
            }
        }
    }

    // ========== 充值 ==========

    @JvmStatic
    fun chargeSetCallback(chargeCb: Flow998_UnityCallback) {
        // Charge results are delivered to chargeCb as a toString string, with null data becoming
        // an empty string.
        Flow998_SDK.chargeSetCallback { code, msg, data ->
            Napier.d { "UnityPlugin charge callback data: $data" }
            chargeCb.onFinish(code, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun chargeProducts(sku: String?, cb: Flow998_UnityCallback) {
        // sku must be a JSON array string of product ids. Parse failures and exceptions go to
        // ErrorReporter, and in that case cb is never called.
        runCatching {
            val jsonArray = JSONArray(sku)

            Napier.i { "chargeProducts array: $sku"}

            val list = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                jsonArray.optString(i, null)?.let { list.add(it) }
            }

            // Product data is encoded by Flow998_DataChargeProduct before it is sent, and a null
            // result reaches Unity as an empty string.
            Flow998_SDK.chargeProducts(list) { code, msg, data ->
                val json = data?.let { Flow998_DataChargeProduct.encode(it) }
                cb.onFinish(code, msg, json ?: "")
            }
        }.onFailure {
            ErrorReporter.report(it)
        }
    }

    @JvmStatic
    fun charge(productId: String?, consumeExt: String?) {
        // A null productId becomes "", but a null consumeExt is passed through as null.
        Flow998_SDK.charge(Flow998_ChargeOptions(productId ?: "", consumeExt))
    }

    @JvmStatic
    fun chargeFinish(orderSn: String?) {
        // A null order number is forwarded as an empty string.
        Flow998_SDK.chargeFinish(orderSn ?: "")
    }
    
    @JvmStatic
    fun chargeRecovery() {
        Flow998_SDK.chargeRecovery()
    }
}
