/*
 * Callback with a numeric result, optional JSON and an error message.
 */
package com.ralnotra.sdk

interface Flow998_UnityCallback {
    fun onFinish(result: Int, json: String?, errorMsg: String?)
}
