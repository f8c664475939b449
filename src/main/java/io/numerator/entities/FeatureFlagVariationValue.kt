package io.numerator.entities

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Feature flag value resource
 *
 * @property key Key of the flag
 * @property value Value of the flag variation
 * @property valueType Type of the flag
 */
data class FeatureFlagVariationValue @JsonCreator constructor(
    @JsonProperty("key")
    val key: String,
    @JsonProperty("value")
    val value: VariationValue,
    @JsonProperty("value_type")
    val valueType: FlagValueType
)
