package com.ralnotra.sdk.common

import java.util.Locale

/** The platform this build runs on, and the app's language. */
object Language {
    /** The OS name reported to the server. */
    val platform: String = "android"

    /** The language code of the app's current locale, e.g. "en". */
    fun getAppLanguage(): String = Locale.getDefault().language
}
