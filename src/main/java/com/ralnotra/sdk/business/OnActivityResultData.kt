package com.ralnotra.sdk.business

import android.content.Intent

/**
 * Holds one activity result as received; the intent may be null.
 */
data class OnActivityResultData(
    private val reqCode: Int,
    private val respCode: Int,
    private val intent: Intent?,
) {
    fun getRequestCodeValue() = reqCode
    fun getResponseCodeValue() = respCode
    fun getIntentData() = intent
}
