/*
 * Exercises NumeratorFeatureFlagProvider through the Flags subclass. Most tests reach the server
 * that standIn starts from stubs/flags.json, which holds five flags. Tests that count requests
 * install a MockWebServer dispatcher instead. Every provider made through flags() is recorded, so
 * stop() ends its polling before the server shuts down. Polling runs on other threads, so tests
 * wait with eventually and share CopyOnWriteArrayList collections.
 */
package io.numerator

import io.numerator.common.NumeratorLogMessage
import io.numerator.common.exception.NumeratorException
import io.numerator.context.DefaultContextProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NumeratorFeatureFlagProviderTest {
    private val started = mutableListOf<Flags>()
    private val server = MockWebServer()
    /**
     * Filled from MockWebServer's threads while the test thread reads it, hence the concurrent
     * list.
     */
    private val polls = CopyOnWriteArrayList<RecordedRequest>()

    @AfterEach
    fun stop() {
        started.forEach { it.stopPolling() }
        server.shutdown()
    }

    private fun flags(config: NumeratorConfig = config(), context: DefaultContextProvider = DefaultContextProvider()) =
        Flags(config, context).also { started += it }

    /** A MockWebServer that answers every poll with one flag and counts the polls. */
    private fun pollingServer(): String {
        // A dispatcher answers every request, whereas enqueue runs out after its queued responses.
        // So repeated polling always gets a reply.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                polls += request
                return json("""{"flags": [{"key": "new-checkout", "value": {"boolean_value": true}, "value_type": "BOOLEAN"}]}""")
            }
        }
        return server.url("/").toString()
    }

    @Test
    fun `polled flags come from the cache by annotated function or by key`() {
        val flags = flags()
        flags.startPolling()
        // Waits for the first poll to fill the cache before any read.
        eventually { flags.getFlags().isNotEmpty() }

        assertEquals(true, flags.newCheckout())
        assertEquals("Hello there", flags.welcomeText())
        assertEquals(50L, flags.pageSize())
        assertEquals(0.15, flags.discountRate())
        // The cached "dark-mode" value false wins over the passed default true. An absent key
        // gives the passed default 9.
        assertEquals(false, flags.getBooleanFeatureFlag("dark-mode", true))
        assertEquals(9L, flags.getLongFeatureFlag("missing", 9))
        // "missing" is not cached, so the annotation's default true comes back. notBoolean asks
        // for a String-typed flag as Boolean and throws.
        assertEquals(true, flags.missing())
        assertThrows<NumeratorException> { flags.notBoolean() }
    }

    @Test
    fun `server-evaluated flags go through the provider`() = runBlocking {
        val flags = flags()

        // No polling was started, so these suspend overloads get their values from the server, not
        // from the cache.
        assertEquals(true, flags.getBooleanFeatureFlag(flags::newCheckout, emptyMap(), true))
        assertEquals("Hello there", flags.getStringFeatureFlag(flags::welcomeText, useDefaultContext = false))
        assertEquals(50L, flags.getLongFeatureFlag(flags::pageSize, mapOf("plan" to "pro")))
        assertEquals(0.15, flags.getDoubleFlagEvaluationDetail("discount-rate", 0.0).value)
        val missing = flags.getStringFlagEvaluationDetail("nope", "default")
        assertEquals("default", missing.value)
        assertEquals("Flag not found", missing.reason?.get("errorKind"))
    }

    @Test
    fun `all cached flags as a list and a map`() {
        val flags = flags()
        // Before any poll, the cache reads as an empty list.
        assertEquals(emptyList<Any>(), flags.getFlags())
        flags.startPolling()
        eventually { flags.getFlags().isNotEmpty() }

        assertEquals(listOf("new-checkout", "welcome-text", "page-size", "discount-rate", "dark-mode"), flags.getFlags().map { it.key })
        assertEquals(flags.getFlags().associateBy { it.key }, flags.getFeatureFlagsMap())
    }

    @Test
    fun `polls at once when pollImmediate, then on the interval, until stopped`() {
        // With pollImmediate true, polling is running right after construction, without
        // startPolling. Interval is 100 ms.
        val flags = flags(config(pollingServer(), pollImmediate = true, interval = 100))
        assertTrue(flags.isPolling())
        eventually { polls.size >= 3 }

        flags.stopPolling()
        assertFalse(flags.isPolling())
        // The first sleep lets a poll already in flight land. After that, the count must not
        // change over the next 300 ms.
        Thread.sleep(300)
        val count = polls.size
        Thread.sleep(300)
        assertEquals(count, polls.size)
    }

    @Test
    fun `an interval of 0 or less syncs once`() {
        // With interval 0, construction triggers one poll and startPolling one more. Then nothing
        // follows and isPolling is false.
        val flags = flags(config(pollingServer(), pollImmediate = true, interval = 0))
        eventually { flags.getFlags().isNotEmpty() }
        flags.startPolling()
        eventually { polls.size == 2 }
        Thread.sleep(300)

        assertEquals(2, polls.size)
        assertFalse(flags.isPolling())
    }

    @Test
    fun `a restart after a 304 ends with the server's flags in the cache`() {
        val flags = flags()
        flags.startPolling()
        eventually { flags.getFlags().size == 5 }

        // Calls startPolling while already polling, then stops and starts again. The cache must
        // still hold the five flags even when a later poll gets a 304.
        flags.startPolling()
        flags.stopPolling()
        flags.startPolling()
        Thread.sleep(500)

        assertTrue(flags.isPolling())
        assertEquals(5, flags.getFlags().size)
        assertEquals(true, flags.newCheckout())
    }

    @Test
    fun `swapped providers reach the polling requests`() {
        // The provider starts with "platform" = "test". Both providers are replaced before
        // polling, so the first poll body must carry only the replacements.
        val flags = flags(config(pollingServer()), DefaultContextProvider().apply { set("platform", "test") })
        val context = DefaultContextProvider().apply { set("country", "NL") }
        val properties = DefaultContextProvider().apply { set("plan", "pro") }
        flags.setContextProvider(context)
        flags.setPropertiesProvider(properties)
        flags.startPolling()
        eventually { polls.isNotEmpty() }

        assertEquals("""{"context":{"country":"NL"},"properties":{"plan":"pro"}}""", polls[0].body.readUtf8())
        assertEquals(context, flags.getContextProvider())
        assertEquals(properties, flags.getPropertiesProvider())
    }

    @Test
    fun `update events reach callbacks and flows on success and on failure`() {
        val updates = CopyOnWriteArrayList<Unit>()
        val errors = CopyOnWriteArrayList<String?>()
        val scope = CoroutineScope(Dispatchers.IO)
        val flags = flags()
        // Its wrong key makes every poll fail with 401, which produces the error events.
        val wrongKey = flags(config(key = "wrong-key"))
        flags.handleFlagUpdated { updates += Unit }
        wrongKey.handleFlagUpdatedError { errors += it.message }
        // UNDISPATCHED runs each launch up to its first suspension in collect, so both collectors
        // are subscribed before polling starts.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { flags.updateFlagEvent()!!.collect { updates += it } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { wrongKey.updateFlagErrorEvent()!!.collect { errors += it.message } }

        flags.startPolling()
        wrongKey.startPolling()

        // Each event is counted twice, once by the callback and once by the flow. So 2 and 2 mean
        // one success event and one failure event.
        eventually { updates.size == 2 && errors.size == 2 }
        assertEquals(listOf(NumeratorLogMessage.INVALID_SDK_KEY_ERROR, NumeratorLogMessage.INVALID_SDK_KEY_ERROR), errors)
        scope.cancel()
    }
}
