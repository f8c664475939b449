/*
 * Gives one entry point to feature flags by delegating to a NumeratorClient and a PollingManager
 * built from the same config. Polling reads return what the polling manager holds. The suspend
 * server reads go through the client on each call, and the plain-value variants unwrap the detail
 * variants. Both collaborators sit in mutable fields that setClient and setPollingManager can
 * replace, and every method reads the field at call time, so a swap affects only later calls.
 */
package io.numerator.datasource

import io.numerator.NumeratorClient
import io.numerator.NumeratorConfig
import io.numerator.context.ContextProvider
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.FlagEvaluationDetail
import io.numerator.polling.PollingManager
import kotlinx.coroutines.flow.SharedFlow

class DefaultNMRTDataSource(
    val config: NumeratorConfig,
    val context: ContextProvider,
    properties: ContextProvider,
) : NMRTDataSource {
    /**
     * This client must exist before the polling manager, which is given it; properties is only
     * passed on here and is not stored.
     */
    private var currentClient = NumeratorClient(config, context, properties)
    /**
     * Uses the polling settings from the config and keeps the client it was built with, even if
     * setClient later replaces currentClient.
     */
    private var currentPollManager = PollingManager(config.pollingConfig, currentClient)

    val client: NumeratorClient
        get() = currentClient

    val pollManager: PollingManager
        get() = currentPollManager

    override fun isPolling(): Boolean = currentPollManager.isPolling()

    override fun startPolling() {
        currentPollManager.startPolling()
    }

    override fun stopPolling() {
        currentPollManager.stopPolling()
    }

    /**
     * Reads from the client rather than the context field, so after setContextProvider this
     * returns the new provider while the field still holds the one from the constructor.
     */
    override fun getContextProvider(): ContextProvider? = currentClient.contextProvider

    override fun setContextProvider(context: ContextProvider) {
        currentClient.setContextProvider(context)
    }

    override fun getPropertiesProvider(): ContextProvider? = currentClient.propertiesProvider

    override fun setPropertiesProvider(properties: ContextProvider) {
        currentClient.setPropertiesProvider(properties)
    }


    // Polling methods
    override fun pollingGetFeatureFlag(flagKey: String): FeatureFlagVariationValue? {
        // Comes from the polling manager's held state, not a suspend server call; a null result is
        // passed through as the manager returns it.
        return currentPollManager.getFlag(flagKey)
    }

    override fun pollingGetFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> {
        return currentPollManager.getFeatureFlagsMap()
    }

    override fun pollingGetFeatureFlags(): List<FeatureFlagVariationValue> {
        return currentPollManager.getFlags()
    }

    /**
     * Registers on the manager that is current now; a later setPollingManager leaves this callback
     * on the replaced manager.
     */
    override fun handleFlagUpdated(callback: () -> Unit) {
        currentPollManager.handleFlagUpdated(callback)
    }

    override fun handleFlagUpdatedError(callback: (Exception) -> Unit) {
        currentPollManager.handleFlagUpdatedError(callback)
    }

    /**
     * Returns the flow of whichever manager is current at call time, so collectors must fetch it
     * again after setPollingManager.
     */
    override fun updateFlagEvent(): SharedFlow<Unit> = currentPollManager.updatedFlagEvents

    override fun updateFlagErrorEvent(): SharedFlow<Exception> = currentPollManager.errorFlagEvents

    // Server methods
    override suspend fun serverGetBooleanFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): Boolean {
        // Takes the same path as the detail variant below and keeps only value, dropping the
        // detail's other fields.
        return currentClient.booleanFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext).value
    }

    override suspend fun serverGetBooleanFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Boolean> {
        // The context map, default value and useDefaultContext flag reach the client unchanged;
        // the client decides how they combine with the stored context.
        return currentClient.booleanFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun serverGetStringFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: String,
        useDefaultContext: Boolean
    ): String {
        return currentClient.stringFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext).value
    }

    override suspend fun serverGetStringFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: String,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<String> {
        return currentClient.stringFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun serverGetLongFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): Long {
        return currentClient.longFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext).value
    }

    override suspend fun serverGetLongFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Long> {
        return currentClient.longFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun serverGetDoubleFeatureFlag(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): Double {
        return currentClient.doubleFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext).value
    }

    override suspend fun serverGetDoubleFlagEvaluationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Double> {
        return currentClient.doubleFlagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    /**
     * Replaces only the field; the old manager is not stopped here, so stop polling first if it
     * was running.
     */
    override fun setPollingManager(pollingManager: PollingManager) {
        currentPollManager = pollingManager
    }

    /**
     * Does not rebuild the polling manager, so polling keeps using the old client until
     * setPollingManager supplies a manager built on the new one.
     */
    override fun setClient(clientManager: NumeratorClient) {
        currentClient = clientManager
    }
}
