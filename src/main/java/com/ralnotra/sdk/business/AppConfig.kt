package com.ralnotra.sdk.business

import com.ralnotra.sdk.business.login.LoginType
import com.ralnotra.sdk.common.ErrorInfo
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * SDK 应用配置，由外部传入
 * @param appId 应用 ID
 * @param signKey 签名密钥
 * @param appParam1 特殊参数，以 ^ 分隔：第 2 段为逗号分隔的登录方式，第 3 段为国家（默认 us），第 4~6 段为开关
 * @param afDevKey AppsFlyer Dev Key
 * @param afAppleId AppsFlyer Apple ID
 * @param adBannerUnionId banner 广告 unionId
 * @param adAppOpenUnionId appOpen 广告 unionId
 * @param adRewardUnionId reward 广告 unionId
 * @param adInterUnionId inter 广告 unionId
 * @param adAdmobRewardUnionId ADMOB reward 广告 unionId
 * @param adAdmobInterUnionId ADMOB inter 广告 unionId
 */
class AppConfig(
        val appId: String,
        val signKey: String,
        appParam1: String,
        val afDevKey: String,
        val afAppleId: String,
        val isEnabled: Boolean,
        val adBannerUnionId: String,
        val adAppOpenUnionId: String,
        val adRewardUnionId: String,
        val adInterUnionId: String,
        val adAdmobRewardUnionId: String,
        val adAdmobInterUnionId: String,
) {
    val country: String
    val isFbFriendsEnabled: Boolean
    val isLeaderboardEnabled: Boolean
    val isAdConsentEnabled: Boolean
    /**
     * 允许的登录方式列表，默认仅 guest。
     * @see LoginType.parse 校验登录方式
     */
    private val loginTypesRef: AtomicRef<List<String>>
    var loginTypes: List<String>
        get() = loginTypesRef.value
        set(value) { loginTypesRef.value = value }

    init {
        // Segment 0 is never read. Example: "x^google,device^jp^0" gives loginTypes from
        // "google,device", country "jp" and isFbFriendsEnabled false, while the other two flags stay
        // false.
        val parts = appParam1.split('^')
        var loginTypes = listOf("guest")
        if (parts.size >= 2) {
            val parsed = parseLoginTypes(parts[1])
            // An empty second segment, or one with no recognised entry, keeps the default
            // ["guest"].
            if (parsed.isNotEmpty()) {
                loginTypes = parsed
            }
        }
        // Emptiness is checked before trimming, so a segment of only spaces gives an empty
        // country, not "us".
        country = if (parts.size >= 3 && parts[2].isNotEmpty()) parts[2].trim() else "us"
        // 第 4 段为 "0" 时关闭，缺省开启
        isFbFriendsEnabled = if (parts.size >= 4 && parts[3].isNotEmpty()) "0" != parts[3] else true
        // Unlike the first flag, this one and the next default to off, and only an exact "1" turns
        // them on.
        isLeaderboardEnabled = if (parts.size >= 5 && parts[4].isNotEmpty()) "1" == parts[4] else false
        isAdConsentEnabled = if (parts.size >= 6 && parts[5].isNotEmpty()) "1" == parts[5] else false

        // The whole list is swapped atomically through loginTypes, so readers on other threads see
        // either the old list or the new one, never a mix.
        this.loginTypesRef = atomic(loginTypes)
    }

    /**
     * 校验配置，无效时抛出 [ErrorInfo]
     */
    fun validate() {
        // Blank covers both empty and whitespace-only values.
        if (appId.isBlank() || signKey.isBlank()) {
            throw ErrorInfo("sdk appConfig invalid")
        }
    }

    companion object {
        /**
         * 解析 appParam1 第 2 段的登录方式。
         * @param lt 逗号分隔的登录方式
         * @return 去重后的登录方式列表，device 归为 guest，无法识别的项被忽略
         */
        fun parseLoginTypes(lt: String): List<String> {
            if (lt.isEmpty()) return emptyList()
            // Order of first appearance is kept after distinct, e.g. "device,guest,device" gives
            // ["guest"].
            return lt.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull { token ->
                    when (token) {
                        "device", "guest" -> "guest"
                        else -> LoginType.parse(token)?.let { token }
                    }
                }
                .distinct()
        }
    }
}
