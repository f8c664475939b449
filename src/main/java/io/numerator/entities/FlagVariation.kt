/*
 * Jackson builds a named variation from the JSON keys name and value, with value parsed as a
 * VariationValue.
 */
package io.numerator.entities

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class FlagVariation @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("value") val value: VariationValue
)
