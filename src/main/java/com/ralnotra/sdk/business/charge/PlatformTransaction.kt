/*
 * Holds the shared lifecycle of a store transaction: an atomic state where 1 means pending, 2
 * verified and 3 finished, plus an atomic uid and version pair. filterPreVerify compares the
 * purchase time with the version stored for the uid and product. setUidAndVersion records the
 * server result, and finish saves that version before handing off to the store-specific
 * consumeOrAcknowledge.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.StorageProvider
import com.ralnotra.sdk.common.storage.Storage
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

/**
 * Platform-agnostic transaction state.
 */
abstract class PlatformTransaction(val useV2: Boolean) {
    val state = atomic(0)
    val uidAndVersion = atomic<Pair<String, String>?>(null)

    abstract fun buildRequestParams(products: ProductTypeRegistry): Map<String, Any?>
    abstract val productId: String
    abstract fun consumeOrAcknowledge()
    abstract val orderId: String
    abstract val purchaseTime: String?
    abstract val regionCode: String?
    abstract val orderSn: String?

    open fun applyState(newState: Int): Boolean {
        // Returns whether the new state is the verified one, 2.
        state.value = newState
        return isVerified
    }

    val uid: String
        get() {
            val pair = uidAndVersion.value
            return if (pair != null) pair.first else ""
        }

    val version: String
        get() {
            val pair = uidAndVersion.value
            return if (pair != null) pair.second else ""
        }

    val isPending: Boolean
        get() {
            return state.value == 1
        }

    val isVerified: Boolean
        get() {
            return state.value == 2
        }

    val isFinished: Boolean
        get() {
            return state.value == 3
        }

    override fun toString(): String {
        return productId + "," + orderId + "," + useV2
    }

    open fun filterPreVerify(uid: String): Boolean {
        Napier.i { "PlatformTransaction - filterPreVerify start, pid:$productId" }
        if (isPending) {
            return false
        }

        val version = purchaseTime
        if (version.isNullOrEmpty()) {
            return false
        }

        var newVersion: String = version
        if (useV2) {
            newVersion += "^2"
        }
        val pk =
            StorageKeys.SignatureHelper.buildKey(uid, productId)
        val oldVersion = Storage.getInstance()!!.getString(pk)
        // This is a plain string comparison. With stored "500^2" and purchase time 500, a non-V2
        // version "500" is lower and the transaction is filtered, while a V2 version "500^2" is
        // equal and is not.
        if (oldVersion != null && oldVersion > newVersion) {
            Napier.i { "PlatformTransaction - filterPreVerify pid:$productId, version:$newVersion" }
            return true
        }
        return false
    }

    fun setUidAndVersion(uid: String, verifyState: Int, filtered: Boolean, version: String) {
        state.value = verifyState
        // The suffix "^2" is added only to a non-empty version that was not filtered, matching the
        // form a V2 filterPreVerify builds.
        uidAndVersion.value = Pair(uid, if (version.isNotEmpty() && !filtered) "$version^2" else version)
    }

    fun finish(saveLastPurchaseUidAndVersion: Boolean) {
        if (saveLastPurchaseUidAndVersion && uidAndVersion.value != null) {
            val userKey = uidAndVersion.value!!.first
            val version = uidAndVersion.value!!.second
            // Nothing is stored for a pending transaction or an empty version, but
            // consumeOrAcknowledge still runs in every case.
            if (!isPending && version.isNotEmpty()) {
                val pk =
                    StorageKeys.SignatureHelper.buildKey(userKey, productId)
                StorageProvider.of(Storage.Companion).put(pk, version)
            }
        }
        this.consumeOrAcknowledge()
    }
}
