/*
 * A per-class Napier logger. Every call passes the class's simple name as tag, and messages are
 * lambdas, evaluated only when Napier logs them.
 */
package com.ralnotra.sdk.common.logger

import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

/**
 * A logger tagged with a class's simple name, writing through Napier. log is the debug level;
 * msg, when given, heads the message.
 */
class Logger(cls: KClass<*>) {
    private val tag = cls.simpleName

    fun log(msg: String? = null, message: () -> String) {
        // The msg prefix is joined as "msg - text" only when msg is given.
        Napier.d(tag = tag) { if (msg == null) message() else "$msg - ${message()}" }
    }

    /**
     * Debug level with an optional throwable.
     */
    fun d(t: Throwable? = null, message: () -> String) = Napier.d(t, tag, message)

    fun debug(message: () -> String) = d(null, message)

    fun info(message: () -> String) = Napier.i(null, tag, message)

    fun warn(message: () -> String) = Napier.w(null, tag, message)

    fun error(t: Throwable? = null, message: () -> String) = Napier.e(t, tag, message)
}
