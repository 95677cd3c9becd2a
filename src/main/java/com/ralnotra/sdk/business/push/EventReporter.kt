/*
 * Builds analytics payloads and either queues them or sends them directly. logSdk and logEvent run
 * on one task executor: they add the device parameters under "di", the app id and, when the user
 * is logged in, the uid, then serialize the result to JSON and pass it to one of two LogStore
 * queues; logEvent also passes the same JSON to TrackingHub. reportMessage skips the executor and
 * queues, encodes its JSON with Codec and sends it at once as a GET request. Both stores are
 * started in init, so calls made right after construction can enqueue.
 */
package com.ralnotra.sdk.business.push

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.business.SessionCounters
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.Codec
import com.ralnotra.sdk.common.http.DirectHttpClient
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject

internal class EventReporter {

    /**
     * PARAM_* choose what buildParams puts under "di"; any value other than PARAM_FULL or
     * PARAM_USER gets the basic did/pkgv pair.
     */
    companion object {
        const val PARAM_BASIC = 0
        const val PARAM_FULL = 1
        const val PARAM_USER = 2

        const val PATH_START = "/flowsdk/start"
        const val PATH_AD = "/flowsdk/ad"
        const val PATH_EVENT = "/flowsdk/event"

    }

    /**
     * Supplies the suffix of each event id, so ids stay distinct within one SDK start: with
     * startTimeMillis 1000 the first two events get "1000_0" and "1000_1".
     */
    private val counter = atomic(0)
    private val executor = TaskExecutor.create()

    /**
     * Both stores share the reporter's executor with the logging calls.
     */
    private val sdkLog = LogStore("sdk_log", executor)
    private val appLog = LogStore("app_log", executor)

    init {
        sdkLog.start()
        appLog.start()
    }

    /**
     * Device parameters sent as "di": the basic ids, the full set of ad ids, or the raw device info.
     */
    private fun buildParams(paramType: Int): Any {
        val sdk = SdkState
        return when (paramType) {
            PARAM_FULL -> {
                val device = sdk.deviceInfo
                JsonObject(
                    mapOf(
                        "did" to JsonUtil.toJsonElement(device.did),
                        "pkgv" to JsonUtil.toJsonElement(device.pkgv),
                        "idfa" to JsonUtil.toJsonElement(device.getIdfa()),
                        "oaid" to JsonUtil.toJsonElement(device.getOaid()),
                        "adid" to JsonUtil.toJsonElement(device.getAdId()),
                        "faid" to JsonUtil.toJsonElement(device.getFaid()),
                        "ab" to JsonUtil.toJsonElement(device.getAbTest())
                    )
                )
            }
            // Returns the deviceInfo object itself, so how it is serialized depends on JsonUtil
            // rather than on a fixed key list.
            PARAM_USER -> sdk.deviceInfo
            else -> JsonObject(
                mapOf(
                    "did" to JsonUtil.toJsonElement(sdk.deviceInfo.did),
                    "pkgv" to JsonUtil.toJsonElement(sdk.deviceInfo.pkgv)
                )
            )
        }
    }

    /**
     * The caller's map is copied, and its "di", "appid" or "uid" entries are overwritten. The uid
     * is added only when appendUser is true and a user is logged in.
     */
    fun logSdk(path: String, data: Map<String, Any?>, appendUser: Boolean = true, paramType: Int = PARAM_BASIC) {
        executor.execute {
            val sdk = SdkState
            val params = data.toMutableMap().apply {
                this["di"] = buildParams(paramType)
                this["appid"] = sdk.appConfig.appId
                if (appendUser && SdkState.loginSdk.isLoggedIn) this["uid"] = SdkState.loginSdk.getUid()
            }

            sdkLog.enqueue(path, JsonUtil.toJsonElement(params).toString())
        }
    }

    fun logEvent(event: String, data: Map<String, Any?>, excMetrics: Boolean = false, paramType: Int = PARAM_BASIC) {
        executor.execute {
            val sdk = SdkState
            val eventData = LinkedHashMap<String, String>().apply {

                // Null values are dropped and the other values are stored as their toString text.
                for ((key, value) in data) {
                    if (value != null) {
                        put(key, value.toString())
                    }
                }
                // Put after the caller's data, so it replaces any caller "id"; the _m_ metric keys
                // replace caller keys in the same way.
                put("id", "${SdkState.startTimeMillis}_${counter.getAndIncrement()}")

                if (excMetrics) {
                    put("_m_h1", SessionCounters.instance.heartbeatCounter.value.toString())
                    put("_m_r1", SessionCounters.instance.rewardedCounter.value.toString())
                }
            }

            val message = mutableMapOf<String, Any?>(
                "di" to buildParams(paramType),
                "appid" to sdk.appConfig.appId,
                "event" to event,
                "data" to eventData,
            ).apply {
                // A logged-in user with a null uid is sent as an empty string.
                if (SdkState.loginSdk.isLoggedIn) {
                    this["uid"] = SdkState.loginSdk.getUid() ?: ""
                }
            }

            val jsonString = JsonUtil.toJsonElement(message).toString()
            appLog.enqueue("/flowapp/event", jsonString)

            // TrackingHub gets exactly the string that was queued.
            TrackingHub.report(jsonString)
        }
    }

    /**
     * Runs on the caller's thread with no queueing. The uid is always present ("" when absent),
     * and "di" is always the raw deviceInfo.
     */
    fun reportMessage(msg: String) {
        val sdk = SdkState
        val json = JsonUtil.toJsonElement(
            mutableMapOf<String, Any?>(
                "di" to sdk.deviceInfo,
                "appid" to sdk.appConfig.appId,
                "uid" to (SdkState.loginSdk.getUid() ?: ""),
                "event" to "rlog",
                "data" to mapOf(
                    "m" to msg,
                )
            )
        ).toString()

        // The encoded JSON is sent as the x query parameter.
        val encodedData = Codec.encode(json)
        val url = sdk.buildRegionUrl("/flowapp/event?x=${encodedData}")
        DirectHttpClient.get(url)
    }
}
