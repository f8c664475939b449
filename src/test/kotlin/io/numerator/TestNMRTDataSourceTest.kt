/*
 * Runs Flags on an in-memory TestNMRTDataSource, with no HTTP involved. Values put into the
 * PollingTestDataSource act as the polled cache. Values in the ServerTestDataSource answer the
 * server-evaluated calls. The second test checks the lookup order: cache first, then the backup
 * source, then the annotation default.
 */
package io.numerator

import io.numerator.datasource.testdata.PollingTestDataSource
import io.numerator.datasource.testdata.ServerTestDataSource
import io.numerator.datasource.testdata.TestNMRTDataSource
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.FlagValueType
import io.numerator.entities.VariationValue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TestNMRTDataSourceTest {
    private val polling = PollingTestDataSource()
    private val server = ServerTestDataSource()
    private val flags = Flags(TestNMRTDataSource(polling, server))

    @Test
    fun `a provider is driven by in-memory test data`() = runBlocking<Unit> {
        polling.updateFlagVariation("new-checkout", true)
        polling.updateFlagVariation("page-size", 40L)
        server.updateFlagVariation("welcome-text", "Hello")

        assertEquals(true, flags.newCheckout())
        assertEquals(40L, flags.pageSize())
        // Only the two values put into the polling source are listed; the server source's
        // "welcome-text" is not.
        assertEquals(listOf("new-checkout", "page-size"), flags.getFlags().map { it.key })
        assertEquals("Hello", flags.getStringFeatureFlag(flags::welcomeText, emptyMap(), true))
        // "welcome-text" holds a String, so the Long request gets default 1 with the mismatch
        // reason.
        val mismatch = flags.getLongFlagEvaluationDetail("welcome-text", 1)
        assertEquals(1L, mismatch.value)
        assertEquals("Type mismatch or unsupported type", mismatch.reason?.get("errorKind"))
        assertEquals("Flag not found", flags.getDoubleFlagEvaluationDetail("nope", 0.5).reason?.get("errorKind"))
        // An Int is refused for a flag already holding a Long, so 40L works where 5 throws.
        assertThrows<IllegalArgumentException> { polling.updateFlagVariation("page-size", 5) }
    }

    @Test
    fun `the cache wins over the backup source, and the backup over the default`() = runBlocking {
        val backup = FeatureFlagVariationValue("welcome-text", VariationValue(stringValue = "Backup"), FlagValueType.STRING)
        flags.setDefaultBackupSource(mapOf("welcome-text" to backup, "missing" to backup))
        // The server source holds "welcome-text" as a Boolean, so a String evaluation there
        // mismatches.
        server.updateFlagVariation("welcome-text", true)

        // Nothing is cached for "welcome-text", so the backup "Backup" is used instead of the
        // annotation's "Hi".
        assertEquals("Backup", flags.welcomeText())
        assertEquals("Backup", flags.getStringFeatureFlag("welcome-text", "Hi"))
        // The backup for "missing" is a String, so the Boolean read falls through to the
        // annotation default true.
        assertEquals(true, flags.missing())
        // Even the server-evaluated call returns the backup value rather than the default after
        // the server's type mismatch.
        assertEquals("Backup", flags.getStringFeatureFlag(flags::welcomeText, emptyMap(), true))
        polling.updateFlagVariation("welcome-text", "Cached")
        // Once the cache holds the key, it wins over the backup.
        assertEquals("Cached", flags.welcomeText())
    }
}
