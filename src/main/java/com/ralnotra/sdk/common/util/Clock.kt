package com.ralnotra.sdk.common.util

import android.content.pm.ApplicationInfo
import com.ralnotra.sdk.common.ActivityHolder
import java.security.MessageDigest
import java.util.Base64

/** Time, the debug flag, and the digests and encodings of the server protocol. */
object Clock {
    /** Epoch milliseconds. */
    fun now(): Long = System.currentTimeMillis()

    /** Whether the app is a debuggable build; false before a context is bound. */
    fun isDebug(): Boolean {
        val ctx = ActivityHolder.applicationContext ?: return false
        return ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    fun hash(s: String): String = hex("MD5", s)

    /** Standard Base64, with padding, of the UTF-8 bytes. */
    fun encode(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    /** The inverse of encode; null for input that is not Base64. */
    fun decode(s: String): String? = try {
        Base64.getDecoder().decode(s).toString(Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * "%02x" keeps leading zeros and prints negative bytes unsigned, so the byte 10 gives "0a" and
     * -1 gives "ff".
     */
    internal fun hex(algorithm: String, s: String): String =
        MessageDigest.getInstance(algorithm).digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

/**
 * Play Billing's obfuscated account id: the lowercase hex SHA-256 of this id, stable and 64
 * characters long.
 */
fun String.obfuscate(): String = Clock.hex("SHA-256", this)
