/*
 * Answers typed flag evaluations from values kept in a private PollingTestDataSource. It returns
 * the same kinds of detail objects a server evaluation returns. updateFlagVariation stores a
 * value. Each typed method passes its default, the expected FlagValueType and a reader for one
 * VariationValue field to a single generic lookup. The context and useDefaultContext arguments are
 * accepted but never read.
 */
package io.numerator.datasource.testdata

import io.numerator.entities.FlagEvaluationDetail
import io.numerator.entities.FlagValueType
import io.numerator.entities.VariationValue

/**
 * Test implementation of the server data source for unit testing.
 *
 * Flags are set as on [PollingTestDataSource]. The context is not used: a stored flag of the
 * requested type gives its value, anything else the default with the reason DefaultClient gives.
 */
class ServerTestDataSource {
    /**
     * Storage is delegated, so any value that PollingTestDataSource.updateFlagVariation refuses is
     * refused here too. For example, an Int 5 for a Long flag throws IllegalArgumentException.
     */
    private val flags = PollingTestDataSource()

    fun updateFlagVariation(key: String, newValue: Any) = flags.updateFlagVariation(key, newValue)

    fun booleanFlagEvaluationDetail(
        flagKey: String, defaultValue: Boolean, context: Map<String, Any>?, useDefaultContext: Boolean
    ) = flagEvaluationDetail(flagKey, defaultValue, FlagValueType.BOOLEAN) { it.booleanValue }

    fun stringFlagEvaluationDetail(
        flagKey: String, defaultValue: String, context: Map<String, Any>?, useDefaultContext: Boolean
    ) = flagEvaluationDetail(flagKey, defaultValue, FlagValueType.STRING) { it.stringValue }

    fun longFlagEvaluationDetail(
        flagKey: String, defaultValue: Long, context: Map<String, Any>?, useDefaultContext: Boolean
    ) = flagEvaluationDetail(flagKey, defaultValue, FlagValueType.LONG) { it.longValue }

    fun doubleFlagEvaluationDetail(
        flagKey: String, defaultValue: Double, context: Map<String, Any>?, useDefaultContext: Boolean
    ) = flagEvaluationDetail(flagKey, defaultValue, FlagValueType.DOUBLE) { it.doubleValue }

    /**
     * There are three outcomes. With no stored flag, the default comes back with errorKind "Flag
     * not found". With a stored flag of another valueType, the default comes back with "Type
     * mismatch or unsupported type". Otherwise the reader's value comes back with no reason.
     * Example: "welcome-text" is stored as "Hello" and asked for as LONG with default 1, so the
     * result is 1 with the mismatch reason.
     */
    private fun <T> flagEvaluationDetail(
        flagKey: String,
        defaultValue: T,
        valueType: FlagValueType,
        read: (VariationValue) -> T?
    ): FlagEvaluationDetail<T> {
        val flag = flags.flagVariation(flagKey)
            ?: return FlagEvaluationDetail(flagKey, defaultValue, mapOf("kind" to "ERROR", "errorKind" to "Flag not found"))
        return if (flag.valueType == valueType) {
            // If the matching field of the stored value is null, the default is used, still with
            // no reason attached.
            FlagEvaluationDetail(flagKey, read(flag.value) ?: defaultValue)
        } else {
            FlagEvaluationDetail(
                flagKey,
                defaultValue,
                mapOf("kind" to "ERROR", "errorKind" to "Type mismatch or unsupported type")
            )
        }
    }
}
