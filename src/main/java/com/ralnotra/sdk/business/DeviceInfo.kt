/*
 * Describes a device for the SDK. Four values are fixed at construction and two more are read once
 * from Language and SdkInfo. Eight optional values are written into a shared slot array by setters
 * at any time and read back by the matching getters. toJsonElement reads every value at call time,
 * so its output reflects whichever setters have already run. toBasicJson emits only did and pkgv,
 * and toString prints the full JSON.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.Language
import com.ralnotra.sdk.common.SdkInfo
import com.ralnotra.sdk.common.util.JsonConvertible
import com.ralnotra.sdk.common.util.toJsonValue
import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 设备信息：构造时传入 did、osv、dn、pkgv；其余通过 setter 设置的字段存于 slots。
 */
data class DeviceInfo(
    val did: String,
    val osv: String,
    val dn: String,
    val pkgv: String
) : JsonConvertible {


    /**
     * Index map: 0 idfa, 1 network, 2 ss, 3 oaid, 4 adId, 5 appVersion, 6 faid, 7 abTest. Each
     * setter and its getter must use the same index, and a slot stays null until set. Because this
     * is a data class, equals, hashCode and copy cover only the four constructor values, so slot
     * contents never take part in them.
     */
    private val slots = atomicArrayOfNulls<String>(8)

    val os: String = Language.platform
    val sdkv: String = SdkInfo.VERSION

    // ==================== Public API Methods ====================

    fun setIdfa(v: String?) {
        slots[0].value = v
    }

    fun setNetwork(v: String?) {
        slots[1].value = v
    }

    fun setSs(v: String?) {
        slots[2].value = v
    }
    fun setOaid(v: String?) {
        slots[3].value = v
    }
    fun setAdId(v: String?) {
        slots[4].value = v
    }
    fun setAppVersion(v: String?) {
        slots[5].value = v
    }
    fun setFaid(v: String?) {
        slots[6].value = v
    }

    fun setAbTest(v: String?) {
        slots[7].value = v
    }


    /** 获取idfa */
    fun getIdfa(): String? = slots[0].value

    /** 获取网络类型 */
    fun getNetwork(): String? = slots[1].value

    /** 获取 ss */
    fun getSs(): String? = slots[2].value

    /** 获取OAID */
    fun getOaid(): String? = slots[3].value

    /** 获取adId */
    fun getAdId(): String? = slots[4].value

    /** 获取App版本 */
    fun getAppVersion(): String? = slots[5].value

    /** 获取FAID */
    fun getFaid(): String? = slots[6].value

    fun getAbTest(): String? = slots[7].value

    // ==================== JSON Conversion ====================

    fun toBasicJson(): JsonObject {
        return JsonObject(
            mapOf(
                "did" to did.toJsonValue(),
                "pkgv" to pkgv.toJsonValue()
            )
        )
    }
    override fun toJsonElement(): JsonElement {
        // Some JSON keys differ from the accessor names: network becomes net, appVersion appv,
        // adId adid, abTest ab. Unset slots reach toJsonValue as null.
        val fields = mutableMapOf(
            "did" to did.toJsonValue(),
            "osv" to osv.toJsonValue(),
            "dn" to dn.toJsonValue(),
            "pkgv" to pkgv.toJsonValue(),

            "ss" to getSs().toJsonValue(),
            "os" to os.toJsonValue(),
            "sdkv" to sdkv.toJsonValue(),
            "idfa" to getIdfa().toJsonValue(),
            "net" to getNetwork().toJsonValue(),
            "oaid" to getOaid().toJsonValue(),
            "adid" to getAdId().toJsonValue(),
            "appv" to getAppVersion().toJsonValue(),
            "faid" to getFaid().toJsonValue(),
            "ab" to getAbTest().toJsonValue()
        )
        return JsonObject(fields)
    }
    override fun toString() = toJsonElement().toString()


}
