/*
 * Jackson-mapped request with nullable context and properties maps, written under those JSON
 * names. Each map defaults to empty when a Kotlin caller leaves it out.
 */
package io.numerator.services.request

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class PollingFlagsRequest @JsonCreator constructor(
    @JsonProperty("context") val context: Map<String, Any>? = emptyMap(),
    @JsonProperty("properties") val properties: Map<String, Any>? = emptyMap()
)
