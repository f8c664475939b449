package io.numerator

import io.numerator.context.ContextProvider
import io.numerator.entities.FeatureFlag
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.FlagEvaluationDetail

/**
 * Client interface for interacting with the Numerator Feature Flag service.
 *
 * This interface defines methods for evaluating feature flags with support for
 * targeting based on evaluation context and properties. It supports various
 * flag types including boolean, string, long, and double.
 *
 * @see io.numerator.DefaultClient
 */
interface NumeratorClient {

    /**
     * The provider that supplies the default evaluation context.
     */
    val contextProvider: ContextProvider

    /**
     * Replaces the provider that supplies the default evaluation context.
     */
    fun setContextProvider(context: ContextProvider)

    /**
     * Sets the provider that supplies user properties for targeting.
     */
    fun setPropertiesProvider(properties: ContextProvider)

    /**
     * The provider that supplies user properties for targeting, if any.
     */
    val propertiesProvider: ContextProvider?

    /**
     * Gets the version of the SDK.
     */
    fun version(): String

    /**
     * Retrieves a paginated list of feature flags.
     *
     * @param page The page number to retrieve (0-based). Defaults to 0.
     * @param size The number of flags per page. Defaults to 10.
     * @return A list of [FeatureFlag] objects.
     */
    suspend fun featureFlags(page: Int = 0, size: Int = 10): List<FeatureFlag>

    /**
     * Retrieves detailed information about a specific feature flag.
     *
     * @param flagKey The unique key of the flag to fetch details for.
     * @return The [FeatureFlag] with its details.
     */
    suspend fun featureFlagDetails(flagKey: String): FeatureFlag

    /**
     * Evaluates a feature flag and returns its current value.
     *
     * @param flagKey The unique key identifying the feature flag.
     * @param context Optional evaluation context for targeting.
     * @return The [FeatureFlagVariationValue] containing the evaluated value.
     */
    suspend fun flagValueByKey(flagKey: String, context: Map<String, Any>? = null): FeatureFlagVariationValue?

    /**
     * Evaluates a feature flag with the provided context and default value.
     * Returns detailed information about the evaluation.
     *
     * @param flagKey The unique key identifying the feature flag.
     * @param context Evaluation context for targeting.
     * @param defaultValue The default value to return if the flag cannot be evaluated.
     * @param useDefaultContext Whether to use the default evaluation context.
     * @return FlagEvaluationDetail<Boolean> containing the evaluation result.
     */
    suspend fun booleanFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Boolean>

    /**
     * Evaluates a feature flag with the provided context and default value.
     * Returns detailed information about the evaluation.
     *
     * @param flagKey The unique key identifying the feature flag.
     * @param context Evaluation context for targeting.
     * @param defaultValue The default value to return if the flag cannot be evaluated.
     * @param useDefaultContext Whether to use the default evaluation context.
     * @return FlagEvaluationDetail<Long> containing the evaluation result.
     */
    suspend fun longFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Long>

    /**
     * Evaluates a feature flag with the provided context and default value.
     * Returns detailed information about the evaluation.
     *
     * @param flagKey The unique key identifying the feature flag.
     * @param context Evaluation context for targeting.
     * @param defaultValue The default value to return if the flag cannot be evaluated.
     * @param useDefaultContext Whether to use the default evaluation context.
     * @return FlagEvaluationDetail<String> containing the evaluation result.
     */
    suspend fun stringFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: String,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<String>

    /**
     * Evaluates a feature flag with the provided context and default value.
     * Returns detailed information about the evaluation.
     *
     * @param flagKey The unique key identifying the feature flag.
     * @param context Evaluation context for targeting.
     * @param defaultValue The default value to return if the flag cannot be evaluated.
     * @param useDefaultContext Whether to use the default evaluation context.
     * @return FlagEvaluationDetail<Double> containing the evaluation result.
     */
    suspend fun doubleFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any>? = null,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Double>
}
