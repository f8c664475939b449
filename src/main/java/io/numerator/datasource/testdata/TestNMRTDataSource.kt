package io.numerator.datasource.testdata

import io.numerator.datasource.NMRTDataSource
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.FlagEvaluationDetail

/**
 * A test data source for retrieving feature flag values.
 *
 * @property pollingTestDataSource The PollingTestDataSource instance used for the polling lookups.
 * @property serverTestDataSource The ServerTestDataSource instance used for the server evaluations.
 * @constructor Creates an instance of TestNMRTDataSource with PollingTestDataSource and ServerTestDataSource instances.
 */
class TestNMRTDataSource(
    private val pollingTestDataSource: PollingTestDataSource,
    private val serverTestDataSource: ServerTestDataSource
) : NMRTDataSource {

    /**
     * Polling function to get a feature flag variation value.
     *
     * @param flagKey The key of the feature flag.
     * @return The FeatureFlagVariationValue object or null if not found.
     */
    override fun pollingGetFeatureFlag(flagKey: String): FeatureFlagVariationValue? =
        pollingTestDataSource.flagVariation(flagKey)

    /**
     * Get a map of feature flag key and FeatureFlagVariationValue from the polling test data source.
     *
     * @return Map<String, FeatureFlagVariationValue>.
     */
    override fun pollingGetFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> =
        pollingTestDataSource.featureFlagsMap

    /**
     * Get all FeatureFlagVariationValue objects from the polling test data source.
     *
     * @return List<FeatureFlagVariationValue>.
     */
    override fun pollingGetFeatureFlags(): List<FeatureFlagVariationValue> =
        pollingTestDataSource.flags

    /**
     * Get a Boolean feature flag value from the server test data source.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context for the feature flag evaluation.
     * @param defaultValue The default value of the feature flag if not found.
     * @param useDefaultContext Whether the default context is used.
     * @return Boolean The evaluated value of the feature flag.
     */
    override suspend fun serverGetBooleanFeatureFlag(
        flagKey: String, context: Map<String, Any>?, defaultValue: Boolean, useDefaultContext: Boolean
    ) =
        serverTestDataSource.booleanFlagEvaluationDetail(
            flagKey, defaultValue, context, useDefaultContext
        ).value

    /**
     * Get a FlagEvaluationDetail instance from the server test data source.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context for the feature flag evaluation.
     * @param defaultValue The default value of the feature flag if not found.
     * @param useDefaultContext Whether the default context is used.
     * @return FlagEvaluationDetail<Boolean>
     */
    override suspend fun serverGetBooleanFlagEvaluationDetail(
        flagKey: String, context: Map<String, Any>?, defaultValue: Boolean, useDefaultContext: Boolean
    ) = serverTestDataSource.booleanFlagEvaluationDetail(
        flagKey,
        defaultValue,
        context,
        useDefaultContext
    )


    /**
     * Get a String feature flag value from the server test data source.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context for the feature flag evaluation.
     * @param defaultValue The default value of the feature flag if not found.
     * @param useDefaultContext Whether the default context is used.
     * @return String The evaluated value of the feature flag.
     */
    override suspend fun serverGetStringFeatureFlag(
        flagKey: String, context: Map<String, Any>?, defaultValue: String, useDefaultContext: Boolean
    ) = serverTestDataSource.stringFlagEvaluationDetail(
        flagKey,
        defaultValue,
        context,
        useDefaultContext
    ).value

    /**
     * Get a FlagEvaluationDetail instance from the server test data source.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context for the feature flag evaluation.
     * @param defaultValue The default value of the feature flag if not found.
     * @param useDefaultContext Whether the default context is used.
     * @return FlagEvaluationDetail<String>
     */
    override suspend fun serverGetStringFlagEvaluationDetail(
        flagKey: String, context: Map<String, Any>?, defaultValue: String, useDefaultContext: Boolean
    ) = serverTestDataSource.stringFlagEvaluationDetail(
        flagKey,
        defaultValue,
        context,
        useDefaultContext
    )


    /**
     * Get a Long feature flag value from the server test data source.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context for the feature flag evaluation.
     * @param defaultValue The default value of the feature flag if not found.
     * @param useDefaultContext Whether the default context is used.
     * @return Long The evaluated value of the feature flag.
     */
    override suspend fun serverGetLongFeatureFlag(
        flagKey: String, context: Map<String, Any>?, defaultValue: Long, useDefaultContext: Boolean
    ) = serverTestDataSource.longFlagEvaluationDetail(
        flagKey,
        defaultValue,
        context,
        useDefaultContext
    ).value

    /**
     * Get a FlagEvaluationDetail instance from the server test data source.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context for the feature flag evaluation.
     * @param defaultValue The default value of the feature flag if not found.
     * @param useDefaultContext Whether the default context is used.
     * @return FlagEvaluationDetail<Long>
     */
    override suspend fun serverGetLongFlagEvaluationDetail(
        flagKey: String, context: Map<String, Any>?, defaultValue: Long, useDefaultContext: Boolean
    ) = serverTestDataSource.longFlagEvaluationDetail(
        flagKey,
        defaultValue,
        context,
        useDefaultContext
    )


    /**
     * Get a Double feature flag value from the server test data source.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context for the feature flag evaluation.
     * @param defaultValue The default value of the feature flag if not found.
     * @param useDefaultContext Whether the default context is used.
     * @return Double The evaluated value of the feature flag.
     */
    override suspend fun serverGetDoubleFeatureFlag(
        flagKey: String, context: Map<String, Any>?, defaultValue: Double, useDefaultContext: Boolean
    ) = serverTestDataSource.doubleFlagEvaluationDetail(
        flagKey, defaultValue, context, useDefaultContext
    ).value

    /**
     * Get a FlagEvaluationDetail instance from the server test data source.
     *
     * @param flagKey The key of the feature flag.
     * @param context The context for the feature flag evaluation.
     * @param defaultValue The default value of the feature flag if not found.
     * @param useDefaultContext Whether the default context is used.
     * @return FlagEvaluationDetail<Double>
     */
    override suspend fun serverGetDoubleFlagEvaluationDetail(
        flagKey: String, context: Map<String, Any>?, defaultValue: Double, useDefaultContext: Boolean
    ) = serverTestDataSource.doubleFlagEvaluationDetail(
        flagKey,
        defaultValue,
        context,
        useDefaultContext
    )
}
