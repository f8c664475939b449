package io.numerator.entities

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Feature flag collection resource
 *
 * @property flags List of FeatureFlagVariationValue, a collection of feature flag resources.
 */
data class FeatureFlagCollection @JsonCreator constructor(
    @JsonProperty("flags")
    val flags: List<FeatureFlagVariationValue>
) {
    /**
     * With duplicate keys, the later flag in the list wins; built once at construction.
     */
    val featureFlagsMap = flags.associateBy { it.key }

    /**
     * Null when no flag has this key.
     */
    fun getFlag(key: String) = featureFlagsMap[key]
}
