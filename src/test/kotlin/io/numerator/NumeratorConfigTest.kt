/*
 * Checks that the builder fills every setting except the API key with defaults, and that build
 * fails with IllegalStateException when no key was set.
 */
package io.numerator

import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NumeratorConfigTest {
    @Test
    fun `builder fills the defaults and refuses a missing API key`() {
        val config = NumeratorConfig.newBuilder().apiKey("key").build()
        // Expected defaults: three durations of 30, 60 and 60 seconds, plus polling that starts at
        // once and runs every 30000.
        assertEquals(NumeratorConfig("key", 30.seconds, 60.seconds, 60.seconds, "https://api.featureflags.example", NumeratorPollingConfig(true, 30000)), config)

        val error = assertThrows<IllegalStateException> { NumeratorConfig.newBuilder().baseUrl("http://localhost").build() }
        assertEquals("You have to set client key in your NumeratorClientConfig", error.message)
    }
}
