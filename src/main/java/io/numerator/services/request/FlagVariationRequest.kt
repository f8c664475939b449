/*
 * Jackson-mapped request pairing a key with a nullable context map. Kotlin callers that omit the
 * map get an empty one.
 */
package io.numerator.services.request

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class FlagVariationRequest @JsonCreator constructor(
    @JsonProperty val key: String,
    @JsonProperty val context: Map<String, Any>? = emptyMap()
)
