/*
 * Makes identifiers: an eight-character id derived from a seed and always the same for that seed,
 * random ids of a given length, and first-letter capitalizing of names.
 */
package com.ralnotra.sdk.common.util

import java.security.SecureRandom

object IdGenerator {
    private val random = SecureRandom()
    /**
     * 62 characters, and nextInt(62) picks each one uniformly, so every character of randomId
     * carries about 5.95 bits.
     */
    private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

    /** A stable id for a device: the first 8 characters of Clock.hash(seed). */
    fun generate(seed: String): String = Clock.hash(seed).substring(0, 8)

    /** length random letters and digits. */
    fun randomId(length: Int): String = String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })

    /** The name with its first letter upper case, e.g. "samsung" -> "Samsung". */
    fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
}
