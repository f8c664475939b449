/*
 * Drives NumeratorClient against a MockWebServer and checks both what it sends and how it reads
 * the answers. Each test enqueues canned JSON responses in call order and calls the client. It
 * then takes the recorded requests in the same order to compare paths, headers and JSON bodies.
 * The shared context provider holds "platform" = "test", which appears in evaluation bodies
 * whenever the provider's context is used. Failures are expected as NumeratorException, with a
 * message chosen by the kind of failure.
 */
package io.numerator

import io.numerator.common.NumeratorLogMessage
import io.numerator.common.exception.NumeratorException
import io.numerator.context.DefaultContextProvider
import io.numerator.services.configureObjectMapper
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NumeratorClientTest {
    private val server = MockWebServer()
    private val context = DefaultContextProvider().apply { set("platform", "test") }
    private val client = NumeratorClient(config(server.url("/").toString()), context, null)

    @AfterEach
    fun stop() = server.shutdown()

    /**
     * The value text is spliced inside braces. For example, value("page-size", "LONG",
     * "\"long_value\": 50") yields {"key": "page-size", "value": {"long_value": 50}, "value_type":
     * "LONG"}.
     */
    private fun value(key: String, type: String, value: String) =
        json("""{"key": "$key", "value": {$value}, "value_type": "$type"}""")

    /**
     * takeRequest blocks until a request has arrived and returns requests in arrival order, so
     * sentBody calls must follow the order of the client calls.
     */
    private fun sentBody() = server.takeRequest().body.readUtf8()

    @Test
    fun `creates a client and reads its version`() {
        assertEquals("1.0.0", client.version())
    }

    @Test
    fun `lists one page of flags`() = runBlocking {
        server.enqueue(json("""{"count": 5, "data": ${File("stubs/flags.json").readText()}}"""))

        val flags = client.featureFlags(page = 1, size = 5)

        assertEquals(listOf("new-checkout", "welcome-text", "page-size", "discount-rate", "dark-mode"), flags.map { it.key })
        val request = server.takeRequest()
        assertEquals("/api/v1/sdk/feature-flag/listing", request.path)
        assertEquals(KEY, request.getHeader("X-NUM-API-KEY"))
        // The exact string fixes the field order, with size before page, as well as the values.
        assertEquals("""{"size":5,"page":1}""", request.body.readUtf8())
    }

    @Test
    fun `reads one flag's details and throws NumeratorException for an unknown key`() = runBlocking {
        // The first flag of stubs/flags.json serves as the detail response. The second enqueued
        // response answers the later "nope" lookup with a 404.
        server.enqueue(json(configureObjectMapper().readTree(File("stubs/flags.json"))[0].toString()))
        server.enqueue(json("""{"message": "Flag nope not found", "http_status": 404}""", 404))

        val flag = client.featureFlagDetails("new-checkout")

        assertEquals("New checkout", flag.name)
        assertEquals(true, flag.defaultOnVariation.value.booleanValue)
        assertEquals("/api/v1/sdk/feature-flag/detail-by-key?key=new-checkout", server.takeRequest().path)
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking inside
        // it.
        val error = assertThrows<NumeratorException> { runBlocking { client.featureFlagDetails("nope") } }
        assertTrue(error.message.contains("Flag nope not found"), error.message)
    }

    @Test
    fun `evaluates a raw value with the given context`() = runBlocking {
        server.enqueue(value("page-size", "LONG", """"long_value": 50"""))

        val value = client.flagValueByKey("page-size", mapOf("plan" to "pro"))

        assertEquals(50L, value?.value?.longValue)
        assertEquals("""{"key":"page-size","context":{"plan":"pro"}}""", sentBody())
    }

    @Test
    fun `typed details give the value, or the default with an ERROR reason`() = runBlocking {
        // Four responses are taken in order by the four calls below. The second STRING answer is
        // read by the boolean call and so mismatches. The 404 makes the long call miss.
        server.enqueue(value("welcome-text", "STRING", """"string_value": "Hello""""))
        server.enqueue(value("welcome-text", "STRING", """"string_value": "Hello""""))
        server.enqueue(json("""{"message": "Flag nope not found", "http_status": 404}""", 404))
        server.enqueue(value("discount-rate", "DOUBLE", """"double_value": 0.15"""))

        assertEquals("Hello", client.stringFlagVariationDetail("welcome-text", null, "Hi", true).value)
        val mismatch = client.booleanFlagVariationDetail("welcome-text", null, true, true)
        // On a mismatch, the caller's default true comes back, not the served "Hello".
        assertEquals(true, mismatch.value)
        assertEquals(mapOf("kind" to "ERROR", "errorKind" to "Type mismatch or unsupported type"), mismatch.reason)
        val missing = client.longFlagVariationDetail("nope", null, 7, true)
        assertEquals(7L, missing.value)
        assertEquals(mapOf("kind" to "ERROR", "errorKind" to "Flag not found"), missing.reason)
        assertEquals(0.15, client.doubleFlagVariationDetail("discount-rate", null, 0.0, true).value)
    }

    @Test
    fun `caller context is merged over the provider's unless useDefaultContext is false`() = runBlocking {
        // The three responses are identical, so only the request bodies tell the calls apart.
        repeat(3) { server.enqueue(value("new-checkout", "BOOLEAN", """"boolean_value": true""")) }

        client.booleanFlagVariationDetail("new-checkout", null, false, true)
        client.booleanFlagVariationDetail("new-checkout", mapOf("platform" to "web", "plan" to "pro"), false, true)
        client.booleanFlagVariationDetail("new-checkout", mapOf("plan" to "pro"), false, false)

        // The expected bodies show the merge rule. A null caller context with true sends only the
        // provider's map. A caller map with true is laid over the provider's, so "web" replaces
        // "test" and "plan" is added. With false, only the caller map is sent.
        assertEquals("""{"key":"new-checkout","context":{"platform":"test"}}""", sentBody())
        assertEquals("""{"key":"new-checkout","context":{"platform":"web","plan":"pro"}}""", sentBody())
        assertEquals("""{"key":"new-checkout","context":{"plan":"pro"}}""", sentBody())
    }

    @Test
    fun `a swapped context provider reaches later requests`() = runBlocking {
        repeat(2) { server.enqueue(value("new-checkout", "BOOLEAN", """"boolean_value": true""")) }
        // The provider is mutated after the client was built. The request body shows the change,
        // with "platform" gone and "plan" added.
        context.set("plan", "free")
        context.unset("platform")
        client.booleanFlagVariationDetail("new-checkout", null, false, true)

        val other = DefaultContextProvider().apply { set("country", "NL") }
        client.setContextProvider(other)
        // The old provider becomes the properties provider, yet the next evaluation body carries
        // only the new context's "country".
        client.setPropertiesProvider(context)
        client.booleanFlagVariationDetail("new-checkout", null, false, true)

        assertEquals("""{"key":"new-checkout","context":{"plan":"free"}}""", sentBody())
        assertEquals("""{"key":"new-checkout","context":{"country":"NL"}}""", sentBody())
        assertEquals(other, client.contextProvider)
        assertEquals(context, client.propertiesProvider)
        context.clear()
        assertEquals(emptyMap<String, Any>(), context.context())
    }

    @Test
    fun `HTTP errors reach the caller as NumeratorException`() {
        // For a 401, the message is INVALID_SDK_KEY_ERROR whatever the body says.
        server.enqueue(json("""{"message": "Invalid API key", "http_status": 401}""", 401))
        val unauthorized = assertThrows<NumeratorException> { runBlocking { client.featureFlags() } }
        assertEquals(NumeratorLogMessage.INVALID_SDK_KEY_ERROR, unauthorized.message)

        // The body cannot be parsed, so the message falls back to one built from the status reason
        // "Server Error".
        server.enqueue(json("not json", 500))
        val unreadable = assertThrows<NumeratorException> { runBlocking { client.featureFlags() } }
        assertTrue(unreadable.message.contains(NumeratorLogMessage.getUnexpectedHttpResponse("Server Error")), unreadable.message)

        // With the server down the connection fails, and the exception message carries the URL of
        // the by-key request.
        server.shutdown()
        val refused = assertThrows<NumeratorException> { runBlocking { client.flagValueByKey("new-checkout") } }
        assertTrue(refused.message.contains("/api/v1/sdk/feature-flag/by-key"), refused.message)
    }
}
