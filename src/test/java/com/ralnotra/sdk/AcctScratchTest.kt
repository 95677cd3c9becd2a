package com.ralnotra.sdk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcctScratchTest {
    @Test
    fun explore() {
        val lines = java.io.File("/tmp/acct/calls.txt").readLines()
        for (l in lines) {
            println(">>> $l")
            Jobs.call(l).forEach { println("    $it") }
        }
        println("EVENTS ${Jobs.host.server.events()}")
    }
}
