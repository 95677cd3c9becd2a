/*
 * Holds the signed-in user's profile in separate atomic fields, so each value can be read or
 * written from any thread, but fields are updated one at a time and not as a unit. setUser or
 * updateByPlatform fill the fields, and updateByPlatform parses a prefixed display name for
 * registration type, country, region and a data flag. toDisplayName with DisplayName.serialize
 * rebuilds that prefixed string from the stored fields, and the companion's parse reads it back.
 * clear returns every field to its starting value, and the companion also converts uids and photo
 * references to and from prefixed forms.
 */
package com.ralnotra.sdk.business.login

import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.http.Codec
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

/**
 * 内部用户资料
 */
internal class UserProfile {
    /** Flow服务器用户id Flow Server user ID */
    val uid = atomic<String?>(null)
    /**
     * 是否登录，true表示已经登录
     * Whether logged in, true means logged in
     */
    val isLoggedIn get() = uid.value != null
    /** 由uid和appId计算出的id ID derived from uid and appId */
    val encodedUid = atomic<String?>(null)
    /**
     * 账号所在的地区 The region where the account is located
     */
    private val region = atomic<String?>(null)
    /**
     * 账号所在的国家 Country where the account is located
     */
    private val country = atomic<String?>(null)
    /**
     * 用户展示名 User display name
     */
    val displayName = atomic<String?>(null)
    /**
     * 用户头像URL User photo URL
     */
    val photoUrl = atomic<String?>(null)
    /**
     * 注册类型 Registration type
     */
    private val regType = atomic<String?>(null)
    /**
     * 注册时间 Registration time
     */
    private val regTime = atomic(0L to true)

    /**
     * 是否有可用数据
     * Are there available data
     */
    private val hasData = atomic(false)

    fun getUid() = uid.value

    fun getPhotoUrl() = photoUrl.value

    fun getRegTime() = regTime.value
    fun getRegType() = regType.value
    fun getRegion() = region.value

    fun getCountry() = country.value

    fun getHasData() = hasData.value

    fun getDisplayName() = displayName.value

    fun getEncodedUid() = encodedUid.value

    fun setHasData(hasData: Boolean) {
        this.hasData.value = hasData
    }

    fun setRegion(region: String?) {
        this.region.value = region
    }

    fun setEncodedUid(encodedUid: String?) {
        this.encodedUid.value = encodedUid
    }

    fun setPhotoUrl(photoUrl: String?) {
        this.photoUrl.value = photoUrl
    }

    fun setDisplayName(displayName: String?) {
        this.displayName.value = displayName
    }

    /**
     * Replaces the uid and recomputes encodedUid from it, but leaves name, photo, region, country,
     * registration type and data flag unchanged.
     */
    fun setUser(uid: String, regTime: Pair<Long, Boolean>) {
        this.uid.value = uid
        this.encodedUid.value = encodeUserId(uid)
        this.regTime.value = regTime
    }

    /**
     * 尝试设置地区/国家，只有当UserProfile还没有地区/国家时才有效
     * @return true-设置了地区/国家, false-未设置
     */
    fun trySetRegionCountry(region: String, country: String): Boolean {
        // Region counts as unset when it is null or empty. Country is not checked, so an existing
        // country is overwritten whenever region is empty.
        val isRegionEmpty = this.region.value.isNullOrEmpty()
        if (isRegionEmpty) {
            Napier.d{"trySetRegionCountry - $region,$country"}
            this.region.value = region
            this.country.value = country
        }
        return isRegionEmpty
    }

    /**
     * 根据第三方平台信息，更新Uid/DisplayName等
     * @return 展示名中没有地区而资料中已有地区，或展示名中没有注册类型时为true
     */
    fun updateByPlatform(
        uid: String,
        refreshUid: Boolean,
        user: LoginSession,
        regType: String
    ): Boolean {
        // The uid is always replaced, but encodedUid is recomputed only when refreshUid is true,
        // so otherwise it can still belong to the previous uid.
        this.uid.value = uid
        if (refreshUid)
            encodedUid.value = encodeUserId(uid)

        // Only the name part after the prefix is stored as the display name. The prefix fields
        // feed the region, country, registration type and data-flag steps below.
        val displayName = parse(user.displayName)
        this.displayName.value = displayName.originalName
        this.photoUrl.value = user.photoUrl
        regTime.value = user.regTime
        hasData.value = displayName.hasData

        // 已经设置过地区/国家了 UserProfile was set region / country already
        // displayName.region not null
        var regionSet = false
        // For "FLOW!APP@#email|US|na|1,Bob", region "na" and country "US" replace the stored ones
        // and regionSet stays false. Without a region in the name, the result becomes true only if
        // the profile already has a region.
        if (!displayName.region.isNullOrEmpty()) {
            Napier.d {
                "updateByPlatform, use displayName region/country - ${user.displayName}"
            }
            this.region.value = displayName.region
            this.country.value = displayName.country
        } else if (!getRegion().isNullOrEmpty()) {
            regionSet = true
        }
        // A registration type taken from the name wins over the argument. Falling back to the
        // argument also makes the result true.
        if (displayName.regType.isNullOrEmpty()) {
            this.regType.value = regType
            regionSet = true
        } else {
            this.regType.value = displayName.regType
        }
        return regionSet
    }

    fun toDisplayName(): DisplayName {
        return DisplayName(
            originalName = displayName.value ?: "",
            regType = regType.value,
            country = country.value,
            region = region.value,
            hasData = hasData.value
        )
    }

    fun clear() {
        uid.value = null
        encodedUid.value = null
        region.value = null
        country.value = null
        displayName.value = null
        photoUrl.value = null
        regType.value = null
        // Uses the same pair the field starts with.
        regTime.value = 0L to true
        hasData.value = false
    }

    /**
     * 用户展示名
     * @param originalName   原始的用户名
     * @param regType
     * @param country
     * @param region
     * @param hasData 是否有可用的数据
     */
    data class DisplayName(
        val originalName: String,
        val regType: String?,
        val country: String?,
        val region: String?,
        val hasData: Boolean,
    ) {
        /**
         * 编码时返回的字符串信息
         * String information returned when encoding
         */
        fun serialize(): String {
            // All four slots are always written, with empty text for null or false. For regType
            // "email", no country, region "eu", hasData true and name "Bob", the result is
            // "FLOW!APP@#email||eu|1,Bob".
            val preInfos =
                listOf(regType ?: "", country ?: "", region ?: "", if (hasData) "1" else "")
            return "FLOW!APP@#" + preInfos.joinToString("|") +
                    ',' +
                    originalName
        }
    }

    companion object LoginCodec {
        /**
         * The result mixes in SdkState.appConfig.appId, so the same uid encodes differently under
         * different app ids.
         */
        fun encodeUserId(userId: String): String = "x:" +
                Codec.encode("$userId&${SdkState.appConfig.appId}")

        /**
         * Uids starting with "d:" or "u:" pass through; every other uid gets "f:", so "abc"
         * becomes "f:abc" and "f:x" becomes "f:f:x".
         */
        fun withFriendPrefix(platformUid: String): String =
            if (platformUid.length >= 2 && (platformUid[0] == 'd' || platformUid[0] == 'u') && platformUid[1] == ':') platformUid else "f:$platformUid"

        /**
         * Removes one leading "f:" only, so "f:f:x" becomes "f:x".
         */
        fun stripFriendPrefix(uid: String): String =
            if (uid.length >= 2 && uid[0] == 'f' && uid[1] == ':') uid.substring(2) else uid

        /**
         * Anything containing "://" is kept as a URL. Other data is encoded under the local-photo
         * scheme.
         */
        fun toPhotoUrl(data: String): String =
            if (data.contains("://")) data else "local-photo://" + Codec.encode(data)

        fun fromPhotoUrl(stored: String?): String =
            if (stored == null) ""
            else if (stored.startsWith("local-photo://")) stored.substring(14).let { Codec.decode(it) ?: "" }
            else stored

        fun parse(name: String): DisplayName {
            var originalName = name
            var regType: String? = null
            var country: String? = null
            var region: String? = null
            var hasData = false
            if (name.startsWith("FLOW!APP@#")) {
                // 10 is the length of "FLOW!APP@#". Splitting at the first comma only lets the
                // name itself contain commas.
                val parts = name.substring(10).split(',', limit = 2)
                val fields = parts[0].split('|')
                // An empty regType stays null, but empty country or region fields become "", so a
                // serialized null country parses back as "".
                if (fields[0].isNotEmpty()) regType = fields[0]
                if (fields.size > 1) country = fields[1]
                if (fields.size > 2) region = fields[2]
                if (fields.size > 3 && fields[3] == "1") hasData = true
                // With no comma after the prefix, the original name is empty.
                originalName = if (parts.size > 1) parts[1] else ""
            }
            return DisplayName(originalName, regType, country, region, hasData)
        }
    }
}
