/*
 * Holds three flags that keep their defaults (false, false, empty) until loadMetaData runs; each
 * call overwrites all three from the given Bundle.
 */
package com.ralnotra.sdk.business

import android.os.Bundle
import io.github.aakira.napier.Napier

/**
 * 从 AndroidManifest meta-data 读取的运行时标志。
 * 通过 [loadMetaData] 从 Bundle 加载，值为 volatile 保证线程可见。
 */
internal object MetaDataFlags {
    @Volatile
    var isRecordingScreen = false

    @Volatile
    var isAdmobEnabled = false

    /** 商店渠道，来自 flow998_res_CHUANYIN_STORE。 */
    @Volatile
    var storeChannel = ""

    fun loadMetaData(metaData: Bundle) {
        // A flag is on only when the value's string form is exactly "1"; a missing key, "true" or
        // 1.0 all give false.
        isRecordingScreen = "1" == metaData["RECORDING_SCREEN"]?.toString()
        storeChannel = metaData["flow998_res_CHUANYIN_STORE"]?.toString() ?: ""
        isAdmobEnabled = "1" == metaData["AdmobEnable"]?.toString()
        Napier.i { "platformAdmobEnable - $isAdmobEnabled" }
    }
}
