package io.numerator.datasource

import io.numerator.NumeratorClient
import io.numerator.context.ContextProvider
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.FlagEvaluationDetail
import io.numerator.polling.PollingManager
import kotlinx.coroutines.flow.SharedFlow

/**
 * Interface defining the contract for data sources in the Numerator SDK.
 *
 * This interface provides methods for both polling and server-based flag evaluation,
 * as well as lifecycle management and event handling capabilities. Implementations
 * should handle the specific data retrieval logic for their target platform.
 */
interface NMRTDataSource {

    /**
     * Retrieves a specific feature flag variation value from local cache/polling.
     *
     * @param flagKey The unique identifier for the feature flag
     * @return FeatureFlagVariationValue if flag exists, null otherwise
     */
    fun pollingGetFeatureFlag(flagKey: String): FeatureFlagVariationValue?

    /**
     * Retrieves all feature flags as a map for efficient lookup.
     *
     * @return Map where keys are flag names and values are FeatureFlagVariationValue objects
     */
    fun pollingGetFeatureFlagsMap(): Map<String, FeatureFlagVariationValue>

    /**
     * Retrieves all feature flags as a list.
     *
     * @return List of all FeatureFlagVariationValue objects
     */
    fun pollingGetFeatureFlags(): List<FeatureFlagVariationValue>

    /**
     * Checks if polling is currently active.
     *
     * @return true if polling is running, false otherwise
     */
    fun isPolling(): Boolean = false

    /**
     * Starts polling for feature flag updates.
     * Default implementation does nothing.
     */
    fun startPolling() {}

    /**
     * Stops polling for feature flag updates.
     * Default implementation does nothing.
     */
    fun stopPolling() {}

    // Context and Configuration Management

    /**
     * Gets the current context provider for runtime values.
     *
     * @return ContextProvider instance or null if not set
     */
    fun getContextProvider(): ContextProvider? = null

    /**
     * Sets the context provider for runtime evaluation context.
     *
     * @param context The context provider to set
     */
    fun setContextProvider(context: ContextProvider) {}

    /**
     * Gets the properties provider for configuration values.
     *
     * @return ContextProvider instance for properties or null if not set
     */
    fun getPropertiesProvider(): ContextProvider? = null

    /**
     * Sets the properties provider for configuration values.
     *
     * @param properties The properties provider to set
     */
    fun setPropertiesProvider(properties: ContextProvider) {}

    // Event Handling

    /**
     * Registers a success callback for flag update events.
     *
     * @param callback Function to call when flags are successfully updated
     */
    fun handleFlagUpdated(callback: () -> Unit) {}

    /**
     * Registers an error callback for flag update failures.
     *
     * @param callback Function to call when flag updates fail
     */
    fun handleFlagUpdatedError(callback: (Exception) -> Unit) {}

    /**
     * Gets the shared flow for flag update success events.
     *
     * @return SharedFlow for observing successful updates or null if not supported
     */
    fun updateFlagEvent(): SharedFlow<Unit>? = null

    /**
     * Gets the shared flow for flag update error events.
     *
     * @return SharedFlow for observing update errors or null if not supported
     */
    fun updateFlagErrorEvent(): SharedFlow<Exception>? = null

    // Manager Configuration

    /**
     * Sets the polling manager for this data source.
     *
     * @param pollingManager The polling manager implementation
     */
    fun setPollingManager(pollingManager: PollingManager) {}

    /**
     * Sets the client manager for this data source.
     *
     * @param clientManager The client manager implementation
     */
    fun setClient(clientManager: NumeratorClient) {}

    // Server-based Flag Evaluation (Suspending Functions)

    /**
     * Evaluates a boolean feature flag from the server.
     *
     * @param flagKey The feature flag identifier
     * @param context Optional evaluation context
     * @param defaultValue Default value for the flag
     * @param useDefaultContext Whether to use the default context
     * @return The flag evaluation result
     */
    suspend fun serverGetBooleanFeatureFlag(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): Boolean?

    /**
     * Gets detailed evaluation information for a boolean flag from the server.
     *
     * @param flagKey The feature flag identifier
     * @param context Optional evaluation context
     * @param defaultValue Default value for the flag
     * @param useDefaultContext Whether to use the default context
     * @return Detailed evaluation result with metadata
     */
    suspend fun serverGetBooleanFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Boolean>

    /**
     * Evaluates a string feature flag from the server.
     *
     * @param flagKey The feature flag identifier
     * @param context Optional evaluation context
     * @param defaultValue Default value for the flag
     * @param useDefaultContext Whether to use the default context
     * @return The flag evaluation result
     */
    suspend fun serverGetStringFeatureFlag(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: String,
        useDefaultContext: Boolean
    ): String?

    /**
     * Gets detailed evaluation information for a string flag from the server.
     *
     * @param flagKey The feature flag identifier
     * @param context Optional evaluation context
     * @param defaultValue Default value for the flag
     * @param useDefaultContext Whether to use the default context
     * @return Detailed evaluation result with metadata
     */
    suspend fun serverGetStringFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: String,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<String>

    /**
     * Evaluates a long integer feature flag from the server.
     *
     * @param flagKey The feature flag identifier
     * @param context Optional evaluation context
     * @param defaultValue Default value for the flag
     * @param useDefaultContext Whether to use the default context
     * @return The flag evaluation result
     */
    suspend fun serverGetLongFeatureFlag(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): Long?

    /**
     * Gets detailed evaluation information for a long integer flag from the server.
     *
     * @param flagKey The feature flag identifier
     * @param context Optional evaluation context
     * @param defaultValue Default value for the flag
     * @param useDefaultContext Whether to use the default context
     * @return Detailed evaluation result with metadata
     */
    suspend fun serverGetLongFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Long>

    /**
     * Evaluates a double precision feature flag from the server.
     *
     * @param flagKey The feature flag identifier
     * @param context Optional evaluation context
     * @param defaultValue Default value for the flag
     * @param useDefaultContext Whether to use the default context
     * @return The flag evaluation result
     */
    suspend fun serverGetDoubleFeatureFlag(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): Double?

    /**
     * Gets detailed evaluation information for a double precision flag from the server.
     *
     * @param flagKey The feature flag identifier
     * @param context Optional evaluation context
     * @param defaultValue Default value for the flag
     * @param useDefaultContext Whether to use the default context
     * @return Detailed evaluation result with metadata
     */
    suspend fun serverGetDoubleFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Double>
}
