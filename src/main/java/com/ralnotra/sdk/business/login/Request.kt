/*
 * Declares a request that takes a result-or-error callback and is started by execute().
 */
package com.ralnotra.sdk.business.login

interface Request<T> {
    fun setCallback(callback: ((result: T?, t: Throwable?) -> Unit));

    fun execute()
}
