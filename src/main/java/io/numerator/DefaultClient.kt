/*
 * Implements the Numerator flag client on top of a Retrofit service built from the config: it
 * lists flags, fetches one flag's details, and evaluates a flag's variation for a context. The
 * four typed variation methods share one generic path. That path merges the context provider's map
 * with the caller's map, calls the service on the IO dispatcher, and converts the returned value
 * to the requested type. On any NumeratorException or type mismatch, it returns the caller's
 * default instead. Failed responses become NumeratorException through one helper, and a provider
 * replaced with setContextProvider is read by the next evaluation.
 */
package io.numerator

import io.numerator.common.exception.NumeratorException
import io.numerator.configuration.Configuration
import io.numerator.context.ContextProvider
import io.numerator.entities.FeatureFlag
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.FlagEvaluationDetail
import io.numerator.entities.FlagValueType
import io.numerator.entities.NumeratorAPIError
import io.numerator.services.NumeratorRetrofitService
import io.numerator.services.request.FlagListRequest
import io.numerator.services.request.FlagVariationRequest
import io.numerator.services.response.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultClient(
    config: NumeratorConfig,
    contextProvider: ContextProvider,
    propertiesProvider: ContextProvider? = null
) : NumeratorClient {
    /**
     * Read on every evaluation whose useDefaultContext is true; the setter is private, so
     * replacement goes through setContextProvider.
     */
    override var contextProvider = contextProvider
        private set

    override var propertiesProvider = propertiesProvider
        private set

    override fun setContextProvider(context: ContextProvider) {
        contextProvider = context
    }

    override fun setPropertiesProvider(properties: ContextProvider) {
        propertiesProvider = properties
    }

    /**
     * Built once at construction from the config; it is an internal var, so code in the same
     * module can replace it.
     */
    internal var retrofitService = NumeratorRetrofitService.create(
        baseUrl = config.baseUrl,
        apiKey = config.apiKey,
        requestTimeoutSeconds = config.requestTimeout,
        readTimeoutSeconds = config.readTimeout,
        writeTimeoutSeconds = config.writeTimeout,
        NumeratorRetrofitService::class.java
    )

    /** The client version */
    override fun version(): String {
        return Configuration.versionName
    }

    override suspend fun featureFlags(page: Int, size: Int): List<FeatureFlag> {
        val response = retrofitService.getFlagList(FlagListRequest(size = size, page = page))
        // A FETCHED response with no data and any status other than FETCHED or FAILED both yield
        // an empty list rather than an error.
        return when (response.status) {
            Status.FETCHED -> {
                response.data?.data ?: emptyList()
            }
            Status.FAILED -> {
                throw handleErrorResponse(response.error)
            }
            else -> emptyList()
        }
    }

    /** Returns the feature flag for the given flag key */
    override suspend fun featureFlagDetails(flagKey: String): FeatureFlag {
        val response = retrofitService.getFlagDetailByKey(flagKey)
        // Unlike the list call, every status other than FETCHED throws, and a FETCHED response
        // with null data throws with status 500.
        return when (response.status) {
            Status.FETCHED -> {
                response.data
                    ?: throw handleErrorResponse(
                        NumeratorAPIError(message = "Feature flag incorrectly defined")
                    )
            }
            Status.FAILED -> {
                throw handleErrorResponse(response.error)
            }

            else -> {
                throw handleErrorResponse(response.error)
            }
        }
    }

    /** Returns the flag variation for the given flag key and context */
    override suspend fun flagValueByKey(
        flagKey: String,
        context: Map<String, Any>?
    ): FeatureFlagVariationValue {
        val response =
            retrofitService.getFlagByKeyWithContext(
                FlagVariationRequest(key = flagKey, context = context)
            )
        // Only FAILED carries the server's error; null data and any other status both throw "Flag
        // not found" with status 500.
        return when (response.status) {
            Status.FETCHED -> {
                response.data
                    ?: throw handleErrorResponse(NumeratorAPIError(message = "Flag not found"))
            }
            Status.FAILED -> {
                throw handleErrorResponse(response.error)
            }
            else -> {
                throw handleErrorResponse(NumeratorAPIError(message = "Flag not found"))
            }
        }
    }

    /**
     * The boolean default's runtime type makes convertVariationValue expect a BOOLEAN flag; the
     * other typed methods work the same way for their types.
     */
    override suspend fun booleanFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Boolean,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Boolean> {
        return flagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun longFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Long,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Long> {
        return flagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun stringFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: String,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<String> {
        return flagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    override suspend fun doubleFlagVariationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        defaultValue: Double,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<Double> {
        return flagVariationDetail(flagKey, context, defaultValue, useDefaultContext)
    }

    private suspend fun <T> flagVariationDetail(
        flagKey: String,
        context: Map<String, Any>?,
        default: T,
        useDefaultContext: Boolean
    ): FlagEvaluationDetail<T> {
        // When useDefaultContext is false, only the caller's context is sent.
        val currentContext = if (useDefaultContext) contextProvider.context()
        else
            mapOf()

        // Map plus lets the caller's entries override the provider's on equal keys, e.g. provider
        // {country=US, plan=free} plus caller {plan=pro} gives {country=US, plan=pro}; a null
        // caller context leaves the provider map, so mergedContext is never null.
        val mergedContext = context?.let {
            currentContext + it
        } ?: currentContext
        var flagVariationValue: FeatureFlagVariationValue? = null
        var exception: NumeratorException? = null
        // Only NumeratorException is caught, so any other exception from the service call
        // propagates to the caller.
        withContext(Dispatchers.IO) {
            try {
                flagVariationValue = flagValueByKey(flagKey, mergedContext)
            } catch (e: NumeratorException) {
                exception = e
            }
        }

        // A null exception means flagValueByKey returned normally and set flagVariationValue,
        // which the non-null assertion relies on.
        return if (exception == null) {
            convertVariationValue(flagVariationValue!!, default)
        } else {
            // Every caught NumeratorException, including server failures, is reported to the
            // caller as "Flag not found" together with the default value.
            FlagEvaluationDetail(
                flagKey,
                default,
                mapOf("kind" to "ERROR", "errorKind" to "Flag not found")
            )
        }
    }

    private fun <T> convertVariationValue(
        flagVariationValue: FeatureFlagVariationValue,
        default: T,
    ): FlagEvaluationDetail<T> {
        // T is erased at runtime, so the expected type is chosen from the default's runtime class;
        // the public typed methods always pass one of the four handled types.
        return when (default) {
            is String -> createFlagEvaluationDetail(flagVariationValue, FlagValueType.STRING, default)
            is Boolean -> createFlagEvaluationDetail(flagVariationValue, FlagValueType.BOOLEAN, default)
            is Long -> createFlagEvaluationDetail(flagVariationValue, FlagValueType.LONG, default)
            is Double -> createFlagEvaluationDetail(flagVariationValue, FlagValueType.DOUBLE, default)
            else -> {
                FlagEvaluationDetail(
                    flagVariationValue.key,
                    default,
                    mapOf(
                        "kind" to "ERROR",
                        "errorKind" to "Type mismatch or unsupported type"
                    )
                )
            }
        }
    }

    private fun <T> createFlagEvaluationDetail(flagVariationValue: FeatureFlagVariationValue, flagValueType: FlagValueType, default: T): FlagEvaluationDetail<T> {
        // The server's type must equal the requested one, e.g. stringFlagVariationDetail on a
        // BOOLEAN flag returns the default with error details.
        return  if (flagVariationValue.valueType == flagValueType) {
            FlagEvaluationDetail(
                flagVariationValue.key,
                value = when (flagValueType) {
                    // A matching type whose value field is null falls back to the default, with
                    // null details, so no error is reported.
                    FlagValueType.STRING -> flagVariationValue.value.stringValue ?: default
                    FlagValueType.BOOLEAN -> flagVariationValue.value.booleanValue ?: default
                    FlagValueType.LONG -> flagVariationValue.value.longValue ?: default
                    FlagValueType.DOUBLE -> flagVariationValue.value.doubleValue ?: default
                } as T,
                null
            )
        } else {
            FlagEvaluationDetail(
                flagVariationValue.key,
                default,
                mapOf(
                    "kind" to "ERROR",
                    "errorKind" to "Type mismatch or unsupported type"
                )
            )
        }

    }

    // Handle error response
    private fun handleErrorResponse(error: NumeratorAPIError?): NumeratorException {
        // A null error gives "Numerator Unknown error" with status 500; the exception is returned
        // rather than thrown so callers can write throw inside their when branches.
        return NumeratorException(
            error?.message ?: "Numerator Unknown error",
            error?.httpStatus ?: 500
        )
    }
}
