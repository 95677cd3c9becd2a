/*
 * Hands out the SDK's stores: the default one from Storage.getInstance, failing fast before a
 * context is bound, and named ones made once per name and cached.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.storage.Storage
import java.util.concurrent.ConcurrentHashMap

/** The SDK's default store; throws before a context is bound. */
fun Storage.Companion.requireInstance(): Storage = checkNotNull(getInstance()) { "Storage used before a context is bound" }

fun Storage.Companion.sdkStorage(): Storage = requireInstance()

fun Storage.Companion.getStorage(): Storage = requireInstance()

/** Stores by source: the Storage companion is the default store, a name (Storage.DEFAULT, Storage.PREFS) that store. */
object StorageProvider {
    fun of(source: Storage.Companion): Storage = source.requireInstance()

    // Storage.DEFAULT always maps to the default instance, never to a cached Storage of that name.
    fun of(name: String): Storage = if (name == Storage.DEFAULT) Storage.requireInstance() else named(name)

    fun obtain(source: Storage.Companion): Storage = of(source)

    fun getStorage(name: String): Storage = of(name)

    private val stores = ConcurrentHashMap<String, Storage>()

    // ConcurrentHashMap.computeIfAbsent keeps one Storage per name even when two threads ask first
    // at once.
    private fun named(name: String): Storage = stores.computeIfAbsent(name) { Storage(it) }
}

/** The key one value is stored under (see Storage.save). */
class StorageScope(val key: String) {
    /**
     * The signature scope's key is always "sig_adid", the one DeviceIds.fetch reads.
     */
    companion object {
        /** The signature scope's value: the advertising id (AppInitializer). */
        fun of(keys: StorageKeys.SignatureHelper): StorageScope = StorageScope(keys.PREFIX + "adid")
    }
}
