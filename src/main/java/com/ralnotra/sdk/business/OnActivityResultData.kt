/*
 * Holds an activity result's request code, response code and nullable Intent, returned through
 * plain getters.
 */
package com.ralnotra.sdk.business

import android.content.Intent

data class OnActivityResultData(
    val reqCode: Int,
    val respCode: Int,
    val intent: Intent?,
) {
    fun getRequestCodeValue() = reqCode
    fun getResponseCodeValue() = respCode
    fun getIntentData() = intent
}
