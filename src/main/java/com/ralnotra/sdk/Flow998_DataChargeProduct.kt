/*
 * Carries one top-up product's id, amount, quantity and currency as strings, and renders it, or a
 * list of them, as JSON through the default kotlinx Json instance.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.JsonConvertible
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * 充值商品信息
 * @param productId 商品Id
 * @param money 商品金额
 * @param num 充值数额
 * @param currency 商品货币类型
 */
@Serializable
data class Flow998_DataChargeProduct(
    val productId: String,
    val money: String,
    val num: String,
    val currency:String
) : JsonConvertible {
    override fun toJsonElement(): JsonElement {
        return kotlinx.serialization.json.Json.encodeToJsonElement(this)
    }

    /**
     * Overrides the data class's default text, so logging or string concatenation yields this JSON
     * object.
     */
    override fun toString(): String {
        return kotlinx.serialization.json.Json.encodeToString(this)
    }

    companion object {
        /**
         * Lets Java callers write Flow998_DataChargeProduct.encode(list); the array comes from
         * JsonUtil.toJsonArray, then its string form.
         */
        @JvmStatic
        fun encode(list: List<Flow998_DataChargeProduct>): String {
            return JsonUtil.toJsonArray(list).toString()
        }
    }

}
