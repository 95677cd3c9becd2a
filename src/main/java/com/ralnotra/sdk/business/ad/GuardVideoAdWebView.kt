/*
 * Holds a URL, with a constant tag string in the companion.
 */
package com.ralnotra.sdk.business.ad

data class GuardVideoAdWebView(
    val url: String
) {
    companion object {
        const val WEB_TAG = "flow_guard_web"
    }
}
