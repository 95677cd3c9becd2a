/*
 * Keeps two per-product caches: the product type map and the price and currency pair. The type map
 * is read lazily from the "product_types" storage entry the first time it is used; after that,
 * putType and mergeTypes change it in memory. Only mergeTypes writes the whole map back, and it
 * does so on TaskExecutor. Price pairs are read through from storage on a cache miss, and
 * saveLocale writes them to both places.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.ErrorMapper
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.serialization.json.JsonPrimitive

class ProductTypeRegistry {

    // 内存缓存：首次使用时从存储加载
    private val productTypes: MutableMap<String, Int> by lazy {
        // Throws if Storage has no instance. Entries that are not JSON primitives are dropped, as
        // are values for which JsonUtil.longOrNull returns null. toInt keeps only the low 32 bits
        // of a larger long.
        val jsonStr = Storage.getInstance()!!.getString("product_types")
        var tempMap = mutableMapOf<String, Int>()
        if (jsonStr.isNullOrEmpty()) tempMap else {
            (ErrorMapper.parseJsonObject(jsonStr))?.mapNotNull { (key, element) ->
                val value = element as? JsonPrimitive ?: return@mapNotNull null
                val intVal = JsonUtil.longOrNull(value)
                if (intVal != null) key to intVal.toInt() else null
            }?.let { tempMap.putAll(it) }
            tempMap
        }
    }

    // 商品数量与币种缓存
    private val pairCache = mutableMapOf<String, Pair<String, String>>()

    fun findTypeById(productId: String) = productTypes[productId]

    /**
     * A type of 0 acts as a wildcard and returns every known product id.
     */
    fun listIdsByType(type: Int): List<String> = productTypes
        .filter { type == 0 || it.value == type }
        .keys
        .toList()

    /**
     * Changes only the in-memory map; nothing is written to storage until a later mergeTypes call
     * finds a change.
     */
    fun putType(productId: String, type: Int) {
        productTypes[productId] = type
    }

    fun loadPair(productId: String): Pair<String, String>? {
        pairCache[productId]?.let { return it }
        // 尝试从 Storage 读取
        val stored = StorageProvider.obtain(Storage)
            .getString(StorageKeys.productLocaleKey(productId))
        if (stored != null) {
            // The stored format is "price^currency"; for example, "9.99^USD" becomes ("9.99",
            // "USD"). With limit 2, any further "^" stays in the currency part.
            val parts = stored.split("^", limit = 2)
            // A malformed or half-empty value is neither cached nor returned, so it is read from
            // storage again on the next call.
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                pairCache[productId] = Pair(parts[0], parts[1])
                return pairCache[productId]
            }
        }
        return null
    }

    fun saveLocale(locale: PlatformProduct) {
        pairCache[locale.productId] = Pair(locale.priceValue, locale.currencyCode)
        StorageProvider.obtain(Storage)
            .put(StorageKeys.productLocaleKey(locale.productId), "${locale.priceValue}^${locale.currencyCode}")
    }

    fun mergeTypes(map: Map<String, Int>) {
        var hasChanges = false

        map.forEach { (productId, newType) ->
            val existingType = productTypes[productId]
            when {
                // Only new or changed types mark the map dirty, which skips the storage write when
                // the input matches the current state.
                existingType == null || existingType != newType -> {
                    productTypes[productId] = newType
                    hasChanges = true
                }
            }
        }

        // 交给执行器写入存储
        if (hasChanges) {
            // Copying the map first means the background task serializes a fixed snapshot rather
            // than the live map that later calls may change.
            val snapshot = productTypes.toMap()
            TaskExecutor.execute {
                StorageProvider.obtain(Storage)
                    .put("product_types", JsonUtil.toJsonElement(snapshot).toString())
            }
        }
    }

    companion object Companion {
        const val TYPE_INAPP = 1
        const val TYPE_SUBS = 2
        const val TYPE_OTHER = 3
    }
}
