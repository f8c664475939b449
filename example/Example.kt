/*
 * Example caller: uses the library's public API against a flag server. Arguments: the server URL
 * (http://localhost:8080) and the API key (local-api-key), the stand-in's values by default.
 */
package example

import io.numerator.NumeratorClient
import io.numerator.NumeratorConfig
import io.numerator.NumeratorFeatureFlagProvider
import io.numerator.NumeratorPollingConfig
import io.numerator.context.DefaultContextProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Each function hands its own reference to the provider's getter. The flag's key and default are
 * declared only in the annotation above it.
 */
class ExampleFlags(config: NumeratorConfig) : NumeratorFeatureFlagProvider(config) {
    @NumeratorBooleanFeatureFlag(key = "new-checkout", default = false)
    fun newCheckout(): Boolean = getBooleanFeatureFlag(::newCheckout)

    @NumeratorStringFeatureFlag(key = "welcome-text", default = "Hi")
    fun welcomeText(): String = getStringFeatureFlag(::welcomeText)

    @NumeratorLongFeatureFlag(key = "page-size", default = 20)
    fun pageSize(): Long = getLongFeatureFlag(::pageSize)

    @NumeratorDoubleFeatureFlag(key = "discount-rate", default = 0.0)
    fun discountRate(): Double = getDoubleFeatureFlag(::discountRate)
}

fun main(args: Array<String>) {
    // Arguments 0 and 1 replace the built-in URL and key. With pollImmediate = false, nothing is
    // polled until startPolling below.
    val config = NumeratorConfig.newBuilder()
        .baseUrl(args.getOrElse(0) { "http://localhost:8080" })
        .apiKey(args.getOrElse(1) { "local-api-key" })
        .pollingConfig(NumeratorPollingConfig(pollImmediate = false))
        .build()
    val context = DefaultContextProvider().apply { set("platform", "example") }
    val client = NumeratorClient(config, context, null)
    runBlocking {
        println("version: ${client.version()}")
        println("first page: ${client.featureFlags(page = 0, size = 3).map { it.key }}")
        println("details: ${client.featureFlagDetails("welcome-text")}")
        // Null caller context with useDefaultContext = true sends just the provider's "platform"
        // entry. A missing flag or a wrong type yields the given default with an ERROR reason.
        println(client.booleanFlagVariationDetail("new-checkout", null, false, true))
        println(client.stringFlagVariationDetail("welcome-text", null, "Hi", true))
        println(client.longFlagVariationDetail("page-size", null, 20, true))
        println(client.doubleFlagVariationDetail("discount-rate", null, 0.0, true))
    }

    val flags = ExampleFlags(config)
    // Counted down by the first successful update. await gives false after ten seconds without
    // one, and the program continues either way.
    val updated = CountDownLatch(1)
    flags.handleFlagUpdated { updated.countDown() }
    flags.handleFlagUpdatedError { println("update failed: ${it.message}") }
    flags.startPolling()
    println("first update: ${updated.await(10, TimeUnit.SECONDS)}")
    // Reads the polled cache; a key absent from it yields the annotation's default.
    println("annotated: ${flags.newCheckout()} ${flags.welcomeText()} ${flags.pageSize()} ${flags.discountRate()}")
    println("cached: ${flags.getFlags()}")
    // This overload evaluates on the server, not from the cache, and suspends, hence its own
    // runBlocking.
    println("server-evaluated: ${runBlocking { flags.getBooleanFeatureFlag(flags::newCheckout, useDefaultContext = true) }}")
    flags.stopPolling()
    // OkHttp keeps idle worker threads for a minute; end the program now.
    exitProcess(0)
}
