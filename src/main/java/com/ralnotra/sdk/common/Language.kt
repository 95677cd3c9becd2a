package com.ralnotra.sdk.common

import java.util.Locale

/** The platform this build runs on, and the app's language. */
object Language {
    val platform: String = "android"

    fun platform(): String = platform

    /** The OS name reported to the server. */
    fun osName(): String = platform

    fun current(): String = platform

    /** The language code of the app's current locale, e.g. "en". */
    fun getAppLanguage(): String = Locale.getDefault().language
}
