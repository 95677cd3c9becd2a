/*
 * Fetches the product id to type mapping from the product endpoint and delivers it through the
 * event bus to the given callback. The callback is subscribed first so its id can be used for
 * every dispatch. It receives null on request failure, missing content or an empty result.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.ApiRequests
import com.ralnotra.sdk.business.SdkState
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.JsonUtil
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

internal class ProductTypeRequester(val manager: ChargeManager) {

    fun fetchProductTypes(maxAttempts: Int, fn: (Map<String, Int>?) -> Unit) {
        val subscriberId = EventBus.instance().subscribe<Map<String, Int>> { _, data, _ ->
            fn(data)
        }
        val req = HttpRequest("POST", SdkState.buildRegionUrl("/sdk/api/product"), maxAttempts)
        ApiRequests.sendRequest(req, emptyMap(), 0) { err, resp, _ ->
            if (err != null) {
                EventBus.dispatch(subscriberId, null)
                return@sendRequest
            }
            // A successful response is expected to carry a JSON body, and the double !! throws
            // otherwise.
            val body = resp!!.getJsonBody()!!
            val list = JsonUtil.getJsonArray(body, "content")
            if (list == null) {
                ErrorReporter.report(ErrorInfo("HandlerProductTypes_fail", "content empty"))
                EventBus.dispatch(subscriberId, null)
                return@sendRequest
            }
            val types = LinkedHashMap<String, Int>()
            // Entries that are not objects or lack an id or type are skipped. A later duplicate id
            // overwrites the earlier type, and types are narrowed to Int.
            for (entry in list) {
                if ((entry is JsonObject)) {
                    val productId = JsonUtil.getString(entry, "id")
                    val type = JsonUtil.getLong(entry, "type")
                    if (productId != null && type != null) {
                        types.put(productId, type.toInt())
                    }
                }
            }
            Napier.i(tag = ProductTypeRequester::class.simpleName) {
                "request,map1=$types"
            }
            EventBus.dispatch(subscriberId, types.ifEmpty { null })
        }
    }
}
