/*
 * Builds storage key strings by putting a fixed prefix before a uid or product id, so the kinds
 * stay apart in one store.
 */
package com.ralnotra.sdk.business

/** Storage keys built from ids. */
object StorageKeys {
    /** The purchase version last stored per uid and product. */
    object SignatureHelper {
        const val PREFIX = "sig_"

        /**
         * E.g. uid 42 and product gem1 give "sig_42^gem1".
         */
        fun buildKey(uid: String, productId: String): String = "$PREFIX$uid^$productId"
    }

    /** "<quantity>^<currency>" of a product. */
    fun productLocaleKey(productId: String): String = "product_locale_$productId"

    /** Whether this uid's registration has been tracked. */
    fun regKey(uid: String): String = "reg_$uid"

    /** The last Facebook friends upload time of a uid. */
    fun fbFriendsTimeKey(uid: String): String = "fb_friends_time_$uid"

    fun displayNameKey(uid: String): String = "lb_name_$uid"

    fun photoUrlKey(uid: String): String = "lb_photo_$uid"

    fun countryKey(uid: String): String = "lb_country_$uid"
}
