/*
 * Connects Unity scripts to Flow998_SDK. Each public method takes plain strings from Unity and
 * forwards the call to the SDK. Asynchronous SDK results are turned into a JSON object, which
 * sendToUnity wraps as {"event": code, "data": obj} and delivers through
 * UnityPlayer.UnitySendMessage to the Unity object named in init. init must run first, because it
 * stores that object name; until then every send is dropped with an error log. init also registers
 * the charge result handler, which is the only sender of event 6. Most parse and callback failures
 * are caught and logged, so they do not reach Unity.
 */
package com.ralnotra.sdk.overseassdk.bridge.unity

import android.text.TextUtils
import com.ralnotra.sdk.Flow998_ChargeOptions
import com.ralnotra.sdk.Flow998_SDK
import com.ralnotra.sdk.business.ad.AdManager
import com.unity3d.player.UnityPlayer
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import org.json.JSONArray
import org.json.JSONObject

class UnityBridge {

    companion object {
        private const val CALLBACK_METHOD_NAME = "ralnoTraSDKCallback"  // unity默认消息接受方法名
        /**
         * Each bridge result has its own value in the message's "event" field, and this number is
         * the only field that tells Unity which call a message answers, so the codes must stay
         * distinct.
         */
        private const val EVENT_INIT: Int = 0
        private const val EVENT_LOGIN: Int = 1
        private const val EVENT_REWARD_AD_SHOW: Int = 2
        private const val EVENT_FULL_VIDEO_AD: Int = 3
        private const val EVENT_CHARGE: Int = 6
        private const val EVENT_REVIEW: Int = 12
        private const val EVENT_ABTEST: Int = 13
        private const val EVENT_PRODUCTS: Int = 19
        private const val EVENT_REWARD_AD_PRELOAD: Int = 21
        private const val EVENT_APP_OPEN_AD: Int = 22

        /**
         * Kotlin's default lazy is synchronized, so first calls made at the same time from Unity
         * and Android threads still share one instance.
         */
        private val instanceLazy: Lazy<UnityBridge> = lazy { UnityBridge() }

        @JvmStatic fun getInstance(): UnityBridge = instanceLazy.value

    }

    // android的unity桥需要的变量与函数
    @Volatile
    private  var unityCallbackObject: String = "";  // unity消息接收的对象
    /**
     * Flipped once by the first showBannerAd that carries a pname. Because it uses compareAndSet,
     * bannerAdInit runs at most once even when calls race.
     */
    private val bannerInitialized = atomic(false)

    /**
     * The result is sent as event 2. A null unitId becomes "". On ret 1 the object also gets empty
     * rstr2 and id plus the rewarded ad type, e.g.
     * {"ret":1,"msg":...,"ext":"","rstr2":"","id":"","adtype":...}.
     */
    fun showRewardAd(placement: String?, unitId: String?, extra: String?) {
        Napier.i { "reward show start" }
        Flow998_SDK.rewardAdShow(unitId ?: "") {ret, msg, _ ->
            try {
                val obj = JSONObject()
                obj.put("ret", ret)
                obj.put("msg", msg)
                obj.put("ext", "")
                if (ret == 1) {
                    obj.put("rstr2", "")
                    obj.put("id", "")
                    obj.put("adtype", AdManager.AD_TYPE_REWARDED)
                }
                sendToUnity(EVENT_REWARD_AD_SHOW, obj)
            } catch (e: Throwable) {
                Napier.e("", e)
            }
        }
    }

    /**
     * Only starts the SDK preload. No result is sent to Unity from this method.
     */
    fun preloadFullVideoAd(unionId: String) {
        Napier.i { "full ad show start" }
        Flow998_SDK.fullVideoAdPreload()
    }

    /**
     * Non-empty data must be a JSON array whose first element holds "pname", such as
     * [{"pname":"home"}].
     */
    fun showBannerAd(data: String?) {
        Napier.i { "pageBannerAdShow show=" + data.toString()  }
        if (data.isNullOrEmpty()) {
            // 没有传数据：仅在banner已初始化时以空名称调用显示
            if (bannerInitialized.value) {
                Flow998_SDK.bannerAdShow("")
            }
            return
        }

        try {
            val jsonData = JSONArray(data)
            // An empty array "[]" makes getJSONObject(0) throw. The catch below logs it, and no
            // banner is shown.
            val obj = jsonData.getJSONObject(0)
            // optString returns "" for a missing key, so a missing pname ends the call silently,
            // before any init.
            val pname = obj.optString("pname")
            if (pname.isNullOrEmpty()) {
                return
            }
            // 第一次调用的时候，banner没有初始化，需要初始化一下
            if (bannerInitialized.compareAndSet(false, true)) {
                Flow998_SDK.bannerAdInit(pname)
            }
            Flow998_SDK.bannerAdShow(pname)
        } catch (e: Throwable) {
            Napier.e("", e)
        }
    }

    /**
     * Sent as event 21. unionId and adtype are added only when ret is 1, so a failure carries just
     * ret and msg.
     */
    fun preloadRewardAd(placement: String?) {
        Napier.i { "rewrad prelod start" }
        Flow998_SDK.rewardAdPreload {ret, msg, unionId ->
            try {
                val obj = JSONObject()
                obj.put("ret", ret)
                obj.put("msg", msg)
                if (ret == 1) {
                    obj.put("adtype", AdManager.AD_TYPE_REWARDED)
                    obj.put("unionId", unionId)
                }
                sendToUnity(EVENT_REWARD_AD_PRELOAD, obj)
            } catch (e: Throwable) {
                Napier.e("", e)
            }
        }
    }

    /**
     * Sent as event 1. User fields are added only when ret is 1 and loginData is non-null. On that
     * path regtime, api_region and country are always empty strings.
     */
    fun login() {
        Napier.i { "login start" }
        Flow998_SDK.login {ret, msg, loginData ->
            try {
                val obj = JSONObject()
                obj.put("ret", ret)
                obj.put("msg", msg)

                if (ret == 1 && loginData != null) {
                    obj.put("uid", loginData.uid)
                    obj.put("sid", loginData.sid)
                    obj.put("displayName", loginData.displayName)
                    obj.put("photoUrl", loginData.photoUrl)
                    obj.put("regtime", "")
                    obj.put("api_region", "")
                    obj.put("country", "")
                }
                sendToUnity(EVENT_LOGIN, obj)
            } catch (e: Throwable) {
                Napier.e("", e)
            }
        }
    }

    /**
     * Success is sent right after calling requestReview, without waiting for any result from the
     * SDK, so Unity always gets ret 1 here unless init has not run.
     */
    fun requestReview() {
        Napier.i { "requestReview start" }
        Flow998_SDK.requestReview()
        try {
            val obj = JSONObject()
            obj.put("ret", 1)
            obj.put("msg", "success")
            sendToUnity(EVENT_REVIEW, obj)
        } catch (e: Throwable) {
            Napier.e("", e)
        }
    }

    /**
     * Passing null data makes org.json drop the key, so the message has no "data" field. A login
     * result, for example, arrives as {"event":1,"data":{"ret":1,"msg":...}}.
     */
    fun sendToUnity( event: Int,  data: JSONObject?) {
        // Messages sent before init are discarded, not queued.
        if (TextUtils.isEmpty(unityCallbackObject)) {
            Napier.e { "init callback is null" }
            return
        }
        try {
            val obj = JSONObject()
            obj.put("event", event)
            obj.put("data", data)
            UnityPlayer.UnitySendMessage(unityCallbackObject, CALLBACK_METHOD_NAME, obj.toString())
        } catch (e: Throwable) {
            Napier.e(e) { "callbackUnity exception" }
        }
    }

    fun init(callbackObject: String, appv: String?, extra: String?) {
        Napier.i { "init start, appv=" + appv.toString() }
        // Stored before calling Flow998_SDK.init, so that an init callback firing immediately can
        // already reach Unity as event 0.
        unityCallbackObject = callbackObject
        Flow998_SDK.init(appv ?: "") {ret, msg, initData ->
            try {
                val obj = JSONObject()
                obj.put("ret", ret)
                obj.put("msg", msg)
                if (ret == 1 && initData != null) {
                    obj.put("os", initData.os)
                    obj.put("did", initData.did)
                    obj.put("appv", initData.appv)
                    obj.put("pkgv", initData.pkgv)
                    obj.put("sdkv", initData.sdkv)
                    obj.put("login_types", initData.login_types)
                    obj.put("debug", initData.debug)
                    obj.put("screen", initData.screen)
                }
                sendToUnity(EVENT_INIT, obj)
            } catch (e: Throwable) {
                Napier.e("", e)
            }
        }

        // Registered every time init runs. Purchase results reach Unity as event 6, with order
        // details only when ret is 1 and charge is non-null.
        Flow998_SDK.chargeSetCallback{ret, msg, charge ->
            try {
                val obj = JSONObject()
                obj.put("ret", ret)
                obj.put("msg", msg)
                if (ret == 1 && charge != null) {
                    obj.put("consume_ext", charge.consume_ext)
                    obj.put("orderSn", charge.orderSn)
                    obj.put("productId", charge.productId)
                    obj.put("productType", charge.productType)
                    obj.put("expires", charge.expires)
                    obj.put("is_effect", charge.is_effect)
                }
                sendToUnity(EVENT_CHARGE, obj)
            } catch (e: Throwable) {
                Napier.e("", e)
            }
        }
    }

    fun loadAppOpenAd() {
        Napier.i { "appOpenAdLoad load" }
        Flow998_SDK.appOpenAdLoad()
    }

    fun stopAppOpenAd() {
        Napier.i { "appOpenAdStop start" }
        Flow998_SDK.appOpenAdStop()
    }

    /**
     * No message is sent to Unity from this method.
     */
    fun recoverCharge() {
        Napier.i { "chargeRecovery start" }
        Flow998_SDK.chargeRecovery()
    }

    /**
     * product must be a JSON array of ids, such as ["gold_100","vip"], which becomes the list
     * [gold_100, vip]. A null or malformed string throws, is logged by the outer catch, and sends
     * no event.
     */
    fun queryProducts(product: String?) {
        Napier.i { "chargeProducts start product=" + product.toString() }
        try {
            val jsonData = JSONArray(product)
            val productIds = ArrayList<String>()
            for (i in 0 until jsonData.length()) {
                // optString turns non-string elements into text, so [5] yields the id "5".
                productIds.add(jsonData.optString(i))
            }
            Flow998_SDK.chargeProducts(productIds) {rt, msg, products ->
                try {
                    val obj = JSONObject()
                    obj.put("ret", rt)
                    obj.put("msg", msg)
                    if (rt == 1 && products != null) {
                        val productArray = JSONArray()
                        for (item in products) {
                            val productJson = JSONObject()
                            productJson.put("productId", item.productId)
                            productJson.put("money", item.money)
                            productJson.put("num", item.num)
                            productJson.put("currency", item.currency)
                            productArray.put(productJson)
                        }
                        // The product list sits inside the result object, so Unity reads it at
                        // data.data, for example
                        // {"event":19,"data":{"ret":1,"msg":...,"data":[{"productId":...,"money":...}]}}.
                        obj.put("data", productArray)
                    }
                    sendToUnity(EVENT_PRODUCTS, obj)
                } catch (e: Throwable) {
                    throw e
                }
            }
        } catch (e: Throwable) {
            Napier.e("", e)
        }

    }

    /**
     * Flattens the top level of a JSON object into a string map. For example,
     * {"level":3,"mode":"hard"} becomes {level="3", mode="hard"}, and nested objects or arrays are
     * passed as their JSON text.
     */
    fun pushEvent(eventName: String?, data: String?, flag: Boolean) {
        Napier.i { "pushEvent start evenName=" + eventName.toString() + ", data=" + data.toString()  }
        if (eventName.isNullOrEmpty() || data.isNullOrEmpty()) {
            return
        }
        try {
            val params = HashMap<String, String>()
            val jsonObj = JSONObject(data)
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObj.opt(key)
                // opt returns JSONObject.NULL for an explicit JSON null, which passes this check,
                // so {"a":null} is sent as a="null".
                if (value != null) {
                    params[key] = value.toString()
                }
            }
            Flow998_SDK.pushEvent(eventName, params)
        } catch (e: Throwable) {
            Napier.e("", e)
        }
    }

    /**
     * Sent as event 22, carrying only ret and msg.
     */
    fun startAppOpenAd() {
        Napier.i { "appOpenStart start" }
        Flow998_SDK.appOpenAdStart {ret, msg, _ ->
            try {
                val obj = JSONObject()
                obj.put("ret", ret)
                obj.put("msg", msg)
                sendToUnity(EVENT_APP_OPEN_AD, obj)
            } catch (e: Throwable) {
                Napier.e("", e)
            }
        }
    }

    /**
     * A null or empty orderSn is only logged and never reaches chargeFinish.
     */
    fun finishCharge(orderSn: String?) {
        Napier.i { "chargeFinish start orderSn:" + orderSn.toString() }
        if (orderSn.isNullOrEmpty()) {
            Napier.i { "orderSn is null or empty" }
            return
        }
        Flow998_SDK.chargeFinish(orderSn)
    }

    /**
     * Sent as event 13. When ret is 1, an empty config map is sent as content "" instead of {}, so
     * Unity gets a string in that case. A non-empty map is copied key by key, e.g. {color=red}
     * gives "content":{"color":"red"}.
     */
    fun getAbtestConfig() {
        Napier.i { "abtestConfig start" }
        Flow998_SDK.abtestConfig {ret, msg, config ->
            try {
                val obj = JSONObject()
                obj.put("ret", ret)
                obj.put("msg", msg)
                if (ret == 1 && config != null) {
                    if (config.isEmpty()) {
                        obj.put("content", "")
                    } else {
                        val content = JSONObject()
                        for (entry in config) {
                            content.put(entry.key, entry.value)
                        }
                        obj.put("content", content)
                    }
                }
                // A failed A/B test fetch is sent too, with its ret and msg and no content.
                sendToUnity(EVENT_ABTEST, obj)
            } catch (e: Throwable) {
                Napier.e("", e)
            }
        }
    }

    /**
     * Sent as event 3. adtype is interstitial only when ret is 1 and unionId is non-null. The
     * unionId itself is not forwarded, and id stays "".
     */
    fun showFullVideoAd(placement: String?, unitId: String?, extra: String?) {
        Napier.i { "fullVideoAd show" }
        try {
            Flow998_SDK.fullVideoAdShow(unitId ?: "") {ret, msg, unionId ->
                try {
                    val obj = JSONObject()
                    obj.put("ret", ret)
                    obj.put("msg", msg)
                    obj.put("ext", "")
                    if (ret == 1 && unionId != null) {
                        obj.put("id", "")
                        obj.put("adtype", AdManager.AD_TYPE_INTERSTITIAL)
                    }
                    sendToUnity(EVENT_FULL_VIDEO_AD, obj)
                } catch (e: Throwable) {
                    Napier.e("", e)
                }
            }

        } catch (e: Throwable) {
            Napier.e("", e)
        }
    }

    /**
     * data must be a JSON object such as {"productId":"gold_100","consume_ext":"x"}; missing keys
     * become "". This method sends nothing itself, since the only event 6 sender is the handler
     * that init registers.
     */
    fun charge(data: String?) {
        Napier.i { "charge start data=" + data.toString() }
        if (data.isNullOrEmpty()) {
            return
        }
        try {
            val jsonData = JSONObject(data)
            val productId = jsonData.optString("productId")
            val consumeExt = jsonData.optString("consume_ext")
            Flow998_SDK.charge(Flow998_ChargeOptions(productId, consumeExt))

        } catch (e: Throwable) {
            Napier.e("", e)
        }
    }
}
