/*
 * Reads the host app's manifest meta-data through the bound application context and builds the
 * SDK's app config, region and device info from it. requireAppConfig also loads MetaDataFlags and
 * fills an empty region, and throws without a context, whereas getSdkRegion turns that failure
 * into "".
 */
package com.ralnotra.sdk.business

import android.content.pm.PackageManager
import android.os.Bundle
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.helper.DeviceInfoHelper

/**
 * The host app's manifest meta-data. Throws while no activity is bound.
 */
internal fun readMetaData(): Bundle {
    // The !! throws while ActivityHolder holds no context; the callers here either let that
    // propagate or catch it.
    val context = ActivityHolder.applicationContext!!
    // An app with no meta-data gets an empty bundle, so every key then reads as "".
    return context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
}

/**
 * Non-string values, such as numbers, come back through toString; a missing key gives "".
 */
private fun Bundle.text(key: String): String = get(key)?.toString() ?: ""

/**
 * Builds the app config from the manifest meta-data and loads [MetaDataFlags] from the same
 * bundle. Throws while no activity is bound, so SdkState tries again on the next read.
 */
internal fun requireAppConfig(): AppConfig {
    val m = readMetaData()
    MetaDataFlags.loadMetaData(m)
    // SdkState may have been touched before any activity was bound; the host is read again here.
    if (SdkState.region.value.isEmpty()) SdkState.region.value = m.text("flow998_api_host")
    // isEnabled is true only for the exact text "true"; every other field is the text of its key,
    // or "" when the key is missing.
    return AppConfig(
        appId = m.text("flow998_app_id"),
        signKey = m.text("flow998_sign_key"),
        appParam1 = m.text("flow998_app_param1"),
        afDevKey = m.text("flow998_af_dev_key"),
        afAppleId = m.text("flow998_af_apple_id"),
        isEnabled = m.text("flow998_enabled") == "true",
        adBannerUnionId = m.text("flow998_ad_banner_union_id"),
        adAppOpenUnionId = m.text("flow998_ad_app_open_union_id"),
        adRewardUnionId = m.text("flow998_ad_reward_union_id"),
        adInterUnionId = m.text("flow998_ad_inter_union_id"),
        adAdmobRewardUnionId = m.text("flow998_ad_admob_reward_union_id"),
        adAdmobInterUnionId = m.text("flow998_ad_admob_inter_union_id"),
    )
}

/**
 * The API host from meta-data flow998_api_host; "" while no activity is bound.
 */
internal fun getSdkRegion(): String =
    runCatching { readMetaData().text("flow998_api_host") }.getOrDefault("")

internal fun getDeviceInfo(): DeviceInfo = DeviceInfoHelper.run {
    DeviceInfo(getDeviceId(), getOsVersion(), getDeviceModel(), getPackageVersion())
        .apply { setSs(getScreenSize()) }
}
