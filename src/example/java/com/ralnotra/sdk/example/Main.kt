/*
 * Runs a session of SDK calls as one JUnit test, so that Robolectric provides the Android runtime,
 * and exits with 0 only when that test passed.
 */
package com.ralnotra.sdk.example

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: reads calls, one a line, from the file named on the command line or from standard
 * input, and runs each through [UnityHost] under Robolectric.
 */
fun main(args: Array<String>) {
    // The file name reaches the test through a system property, since JUnitCore builds Start
    // itself and passes it nothing.
    args.firstOrNull()?.let { System.setProperty("unityhost.input", it) }
    val result = JUnitCore().run(Request.method(Start::class.java, "run"))
    result.failures.forEach { System.err.println("error ${it.message}") }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val lines = System.getProperty("unityhost.input")?.let { File(it).readLines() } ?: generateSequence(::readLine).toList()
        val host = UnityHost()
        try {
            lines.forEach(host::call)
        } finally {
            host.close()
        }
    }
}
