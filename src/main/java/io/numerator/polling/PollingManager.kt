package io.numerator.polling

import io.numerator.DefaultClient
import io.numerator.NumeratorClient
import io.numerator.NumeratorPollingConfig
import io.numerator.context.ContextProvider
import io.numerator.context.DefaultContextProvider
import io.numerator.entities.FeatureFlagCollection
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.repository.DefaultCacheFlagProvider
import io.numerator.services.NumeratorRetrofitService
import io.numerator.services.request.PollingFlagsRequest
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Keeps a local cache of feature flags in step with the server, either once or on a fixed-rate
 * schedule, and reports each sync outcome to subscribers as update or error events.
 */
class PollingManager(val config: NumeratorPollingConfig, client: NumeratorClient) :
        CoroutineScope {

    /**
     * Written only by syncFlags after a fetched response with data, and read by getFlag, getFlags
     * and getFeatureFlagsMap.
     */
    internal val cacheFlagProvider: DefaultCacheFlagProvider = DefaultCacheFlagProvider()

    // Flag polling
    private var executorService = Executors.newSingleThreadScheduledExecutor()

    // Event broadcasting using SharedFlow
    private var _updatedEvents = MutableSharedFlow<Unit>()
    /**
     * These flows have no replay or buffer, so emit suspends until every current collector takes
     * the event, and events sent before any handler is registered are lost.
     */
    val updatedFlagEvents: SharedFlow<Unit> = _updatedEvents.asSharedFlow()

    private var _errorEvents = MutableSharedFlow<Exception>()
    val errorFlagEvents: SharedFlow<Exception> = _errorEvents.asSharedFlow()

    /**
     * A weak reference means the client can be collected while polling runs; getService then fails
     * on the cast, and syncFlags reports that as an error event.
     */
    private var clientRef: WeakReference<NumeratorClient> = WeakReference(client)

    /**
     * Set to true only after a fixed-rate task is scheduled; a one-shot sync never sets it.
     */
    private val isPolling = AtomicBoolean(false)

    /**
     * SupervisorJob keeps one failing sync or collector from cancelling the other coroutines in
     * this scope.
     */
    override val coroutineContext: CoroutineContext =
            Dispatchers.IO + SupervisorJob()

    init {
        if (config.pollImmediate) {
            if (config.pollingInterval > 0) {
                // With pollImmediate set, polling starts at construction exactly as startPolling
                // would start it, with the first run at delay 0.
                executorService.scheduleAtFixedRate(
                        {
                            // The executor thread only launches a coroutine, so each tick returns
                            // at once; a request slower than the interval can overlap the next
                            // one.
                            launch { syncFlags() }
                        },
                        0,
                        config.pollingInterval,
                        TimeUnit.MILLISECONDS
                )

                isPolling.set(true)
            } else {
                // An interval of zero or less means a single sync, and isPolling stays false.
                launch { syncFlags() }
            }
        }
    }

    private fun getService(): NumeratorRetrofitService {
        return (clientRef.get() as DefaultClient).retrofitService
    }

    private fun getDefaultContextProvider(): ContextProvider =
            clientRef.get()?.contextProvider ?: DefaultContextProvider()

    private fun getPropertiesProvider(): ContextProvider? = clientRef.get()?.propertiesProvider

    fun startPolling() {
        val pollingInterval: Long = config.pollingInterval

        if (pollingInterval > 0) {
            // stopPolling shuts the executor down, so a restart always needs the fresh executor
            // created below.
            if (isPolling()) {
                stopPolling()
            }

            // A shut down executor cannot accept new tasks
            if (executorService.isShutdown) {
                executorService = Executors.newSingleThreadScheduledExecutor()
            }

            executorService.scheduleAtFixedRate(
                    {
                        launch { syncFlags() }
                    },
                    0,
                    config.pollingInterval,
                    TimeUnit.MILLISECONDS
            )

            isPolling.set(true)
        } else {
            launch { syncFlags() }
        }
    }

    /**
     * Keeps the cache: the client still holds the last ETag, so a restart may get a 304 that
     * leaves the cache as it was.
     */
    fun stopPolling() {
        // shutdown stops future ticks but not coroutines already launched, so a sync in flight can
        // still write the cache and emit events after this call.
        executorService.shutdown()

        isPolling.set(false)
    }

    fun isPolling(): Boolean {
        return isPolling.get()
    }

    fun getFlag(key: String): FeatureFlagVariationValue? {
        return cacheFlagProvider.read().getFlag(key)
    }

    fun getFlags(): List<FeatureFlagVariationValue> {
        return cacheFlagProvider.read().flags
    }

    fun getFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> {
        return cacheFlagProvider.read().featureFlagsMap
    }

    /**
     * Builds the request from the client's context and properties (an empty map if there are
     * none), then updates the cache and emits an event based on the response state.
     */
    suspend fun syncFlags() {
        try {
            val service = getService()
            val pollingFlagsRequest =
                    PollingFlagsRequest(
                            context = getDefaultContextProvider().context(),
                            properties = getPropertiesProvider()?.context() ?: mapOf()
                    )

            val response = service.pollingFlags(pollingFlagsRequest)
            // A fetched response with null data changes nothing and emits no event.
            if (response.isFetched()) {

                response.data?.let { featureFlagCollection: FeatureFlagCollection ->
                    cacheFlagProvider.write(featureFlagCollection)
                    broadcastFlagUpdated()
                }
            }

            if (response.isFailed()) {
                broadcastFlagUpdatedError(
                        Exception(response.error?.message ?: "Flags not fetched")
                )
            }

            if (response.isNotModified()) {
                // No update, do nothing
            }
        } catch (e: Exception) {
            // Every exception, including a failed client lookup, becomes an error event and is
            // never rethrown.
            broadcastFlagUpdatedError(e)
        }
    }

    private suspend fun broadcastFlagUpdated() {
        _updatedEvents.emit(Unit)
    }

    private suspend fun broadcastFlagUpdatedError(exception: Exception) {
        _errorEvents.emit(exception)
    }

    fun handleFlagUpdated(callback: () -> Unit) {
        // Each call adds one more collector that runs until the scope is cancelled, so registering
        // twice calls both callbacks on IO threads.
        launch { updatedFlagEvents.collect { callback() } }
    }

    fun handleFlagUpdatedError(callback: (Exception) -> Unit) {
        launch { errorFlagEvents.collect { callback(it) } }
    }
}
