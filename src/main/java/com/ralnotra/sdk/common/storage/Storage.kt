/*
 * A named key-value store over a private SharedPreferences file. The file is opened lazily from
 * ActivityHolder's application context, so the first access fails if no context is bound yet.
 * Getters return fixed defaults for missing keys, and puts go through one helper that either
 * commits synchronously or applies asynchronously. The companion supplies a shared default store,
 * once a context exists.
 */
package com.ralnotra.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.ralnotra.sdk.business.StorageScope
import com.ralnotra.sdk.common.ActivityHolder

/**
 * A key-value store with typed values, backed by the SharedPreferences file "flow998_<name>" of
 * the application context. The file is opened on the first get or put. A true commit writes to
 * disk before returning; otherwise the write is applied in the background.
 */
class Storage(val name: String) {
    /**
     * Lazy, so building a Storage never needs a context; only the first read or write does.
     */
    private val prefs: SharedPreferences by lazy {
        val ctx = checkNotNull(ActivityHolder.applicationContext) { "Storage($name) used before a context is bound" }
        ctx.getSharedPreferences("flow998_$name", Context.MODE_PRIVATE)
    }

    fun contains(key: String): Boolean = prefs.contains(key)

    /**
     * Null when the key is missing.
     */
    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * A missing key reads as false, the same as a stored false; use contains to tell them apart.
     */
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    /**
     * A missing key reads as 0.
     */
    fun getInt(key: String): Int = prefs.getInt(key, 0)

    /** A time in ms stored by setLastTime; 0 when none. */
    fun getLastTime(key: String): Long = prefs.getLong(key, 0L)

    fun putString(key: String, value: String, commit: Boolean = false) = write(commit) { putString(key, value) }

    fun putBoolean(key: String, value: Boolean, commit: Boolean = false) = write(commit) { putBoolean(key, value) }

    /**
     * Always applied asynchronously; there is no commit option.
     */
    fun putInt(key: String, value: Int) = write(false) { putInt(key, value) }

    fun setLastTime(key: String, time: Long) = write(false) { putLong(key, time) }

    fun put(key: String, value: String, commit: Boolean = false) = putString(key, value, commit)

    private fun write(commit: Boolean, edit: SharedPreferences.Editor.() -> Unit) {
        // The edit lambda runs on a fresh Editor, so each put is its own write.
        val editor = prefs.edit().apply(edit)
        if (commit) editor.commit() else editor.apply()
    }

    companion object {
        const val DEFAULT = "sdk"
        const val Default = DEFAULT
        const val PREFS = "prefs"

        /**
         * Created on first use and then shared, so every caller of getInstance gets the same
         * Storage.
         */
        private val default by lazy { Storage(DEFAULT) }

        /** The SDK's default store; null until a context is bound. */
        fun getInstance(): Storage? = if (ActivityHolder.applicationContext == null) null else default

        /**
         * The JVM getter is renamed so it does not clash with getInstance().
         */
        @get:JvmName("instanceValue")
        val instance: Storage? get() = getInstance()

        fun get(): Storage? = getInstance()

        /** Stores value in store under scope's key. */
        fun save(store: Storage, scope: StorageScope, value: String) = store.putString(scope.key, value)
    }
}
