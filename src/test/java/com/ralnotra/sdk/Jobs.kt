/*
 * Holds one SDK host shared by the tests: host is built lazily and sends init once. call runs one
 * plug-in command line and returns the lines the host printed meanwhile. Printed lines go to a
 * shared list under its own lock.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.example.UnityHost

/**
 * The SDK as the start example hosts it, shared by the job tests of one test class: the stand-in
 * game server, both host activities, and init already answered.
 */
object Jobs {
    private val lines = mutableListOf<String>()

    val host: UnityHost by lazy {
        UnityHost { line -> synchronized(lines) { lines += line } }.also {
            it.call("init {\"appv\":\"1.0\",\"hideSdkPrivacy\":false,\"useRegion\":false}")
        }
    }

    /** Runs one call line as Unity would and returns what it printed. */
    fun call(line: String): List<String> {
        // Touching host first makes init run before the list is cleared, so init output never
        // shows up in a call's result.
        host
        synchronized(lines) { lines.clear() }
        host.call(line)
        return synchronized(lines) { lines.toList() }
    }

    /** The first printed line that starts with [prefix]; fails when there is none. */
    fun List<String>.answer(prefix: String): String =
        firstOrNull { it.startsWith(prefix) } ?: throw AssertionError("no \"$prefix\" in $this")
}
