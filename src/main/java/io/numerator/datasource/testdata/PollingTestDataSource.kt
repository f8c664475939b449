package io.numerator.datasource.testdata

import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.FlagValueType
import io.numerator.entities.VariationValue

/**
 * Test implementation of polling data source for unit testing.
 *
 * This class provides a controlled environment for testing polling-based
 * feature flag evaluation without requiring a real polling mechanism.
 */
class PollingTestDataSource {
    /**
     * Internal map storing flag variations for test scenarios.
     */
    private val flagsMap: MutableMap<String, FeatureFlagVariationValue> = LinkedHashMap()

    /**
     * Retrieves a specific flag variation value.
     *
     * @param key The flag key to look up
     * @return FeatureFlagVariationValue if found, null otherwise
     */
    fun flagVariation(key: String): FeatureFlagVariationValue? = flagsMap[key]

    /**
     * All flags as a list.
     */
    val flags: List<FeatureFlagVariationValue>
        get() = flagsMap.values.toList()

    /**
     * The complete flags map.
     */
    val featureFlagsMap: Map<String, FeatureFlagVariationValue>
        get() = flagsMap

    /**
     * Updates a test flag with a new value.
     *
     * This method allows tests to simulate flag updates by storing
     * a new value under the given flag key.
     *
     * @param key The flag key to update
     * @param newValue The new value (must be Boolean, String, Double, or Long)
     * @throws IllegalArgumentException if newValue type is not supported
     */
    fun updateFlagVariation(
        key: String,
        newValue: Any,
    ) {
        // Only Boolean, String, Double and Long are accepted, and there is no numeric widening: an
        // Int such as 5 or a Float such as 1.5f is rejected, so callers must pass 5L or 1.5. Each
        // branch fills only the VariationValue field that matches its flagValueType.
        val value =
            when (newValue) {
                is Boolean ->
                    FeatureFlagVariationValue(
                        key = key,
                        value =
                            VariationValue(
                                booleanValue = newValue,
                            ),
                        valueType = FlagValueType.BOOLEAN,
                    )
                is String ->
                    FeatureFlagVariationValue(
                        key = key,
                        value =
                            VariationValue(
                                stringValue = newValue,
                            ),
                        valueType = FlagValueType.STRING,
                    )
                is Double ->
                    FeatureFlagVariationValue(
                        key = key,
                        value =
                            VariationValue(
                                doubleValue = newValue,
                            ),
                        valueType = FlagValueType.DOUBLE,
                    )
                is Long ->
                    FeatureFlagVariationValue(
                        key = key,
                        value =
                            VariationValue(
                                longValue = newValue,
                            ),
                        valueType = FlagValueType.LONG,
                    )
                else -> throw IllegalArgumentException("Unsupported new value type")
            }

        // The store happens only after the type check, so a rejected value leaves any earlier
        // entry for the key unchanged. Reusing a key replaces its value, but LinkedHashMap keeps
        // the key's first insertion position, so the order of flags is unchanged.
        flagsMap[key] = value
    }
}
