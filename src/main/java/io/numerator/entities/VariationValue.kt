/*
 * Holds one variation value in four nullable typed fields, read from snake_case JSON keys.
 */
package io.numerator.entities

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Each field defaults to null, so a key missing from the JSON leaves that field null.
 */
data class VariationValue @JsonCreator constructor(
    @JsonProperty("boolean_value") val booleanValue: Boolean? = null,
    @JsonProperty("string_value") val stringValue: String? = null,
    @JsonProperty("long_value") val longValue: Long? = null,
    @JsonProperty("double_value") val doubleValue: Double? = null
)
