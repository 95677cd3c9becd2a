/*
 * Encodes a parameter with Clock.encode on the first read of encrypted and reuses that result
 * afterwards.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.util.Clock

/**
 * A request parameter sent encrypted: ApiRequests replaces it by encrypted before signing.
 */
class LazyEncrypt(private val value: String) {
    val encrypted: String by lazy { Clock.encode(value) }
}

typealias LazyValue = LazyEncrypt

typealias VerifyPayload = LazyEncrypt
