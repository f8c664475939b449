/*
 * Shared test helpers. A lazily started flag server and config() give every provider test the same
 * key and base URL unless overridden. json() and eventually() serve the MockWebServer and polling
 * tests. Flags declares annotated functions whose keys match stubs/flags.json, plus two for the
 * missing-key and wrong-type cases.
 */
package io.numerator

import io.numerator.context.ContextProvider
import io.numerator.context.DefaultContextProvider
import io.numerator.datasource.NMRTDataSource
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import org.junit.jupiter.api.Assertions.assertTrue

const val KEY = "test-key"

/** The stand-in server of stubs/, started once in this JVM on a free port. */
val standIn: String by lazy {
    // Binding port 0 gets a free port from the OS. The socket is closed before the port is handed
    // on.
    val port = ServerSocket(0).use { it.localPort }
    // Arguments are the port, the API key the server expects, and the flag file it serves.
    stubs.main(arrayOf(port.toString(), KEY, "stubs/flags.json"))
    "http://localhost:$port"
}

/**
 * pollImmediate defaults to false, so polling starts only on startPolling. The 60 s interval keeps
 * a test to its first poll.
 */
fun config(baseUrl: String = standIn, key: String = KEY, pollImmediate: Boolean = false, interval: Long = 60_000) =
    NumeratorConfig.newBuilder().apiKey(key).baseUrl(baseUrl)
        .pollingConfig(NumeratorPollingConfig(pollImmediate, interval)).build()

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/**
 * Checks the condition every 20 ms for up to five seconds. It then asserts it once more, so a
 * timeout fails the test.
 */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue(condition())
}

class Flags : NumeratorFeatureFlagProvider {
    constructor(config: NumeratorConfig, context: ContextProvider = DefaultContextProvider()) : super(config, context)
    /**
     * Runs the provider on a data source given directly, with no HTTP config.
     */
    internal constructor(dataSource: NMRTDataSource) : super(dataSource)

    @NumeratorBooleanFeatureFlag(key = "new-checkout", default = false)
    fun newCheckout(): Boolean = getBooleanFeatureFlag(::newCheckout)

    @NumeratorStringFeatureFlag(key = "welcome-text", default = "Hi")
    fun welcomeText(): String = getStringFeatureFlag(::welcomeText)

    @NumeratorLongFeatureFlag(key = "page-size", default = 20)
    fun pageSize(): Long = getLongFeatureFlag(::pageSize)

    @NumeratorDoubleFeatureFlag(key = "discount-rate", default = 0.5)
    fun discountRate(): Double = getDoubleFeatureFlag(::discountRate)

    @NumeratorBooleanFeatureFlag(key = "missing", default = true)
    fun missing(): Boolean = getBooleanFeatureFlag(::missing)

    /**
     * Reuses the String flag's annotation on a Boolean function so that reading it hits the type
     * mismatch.
     */
    @NumeratorStringFeatureFlag(key = "welcome-text", default = "Hi")
    fun notBoolean(): Boolean = getBooleanFeatureFlag(::notBoolean)
}
