/*
 * Jackson maps the snake_case fields of an API error body onto the nullable ServerErrorData
 * properties.
 */
package io.numerator.entities

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class NumeratorAPIError @JsonCreator constructor(
    @JsonProperty("message") override val message: String?,
    @JsonProperty("http_status") override val httpStatus: Int? = null,
    @JsonProperty("error_code") override val errorCode: String? = null,
    @JsonProperty("localized_message") override val localizedMessage: String? = null

) : ServerErrorData {
    /**
     * Falls back from message to localizedMessage, then to fixed text, so errorMessage is never
     * null; it is set once at construction.
     */
    val errorMessage: String = message ?: localizedMessage ?: "Numerator API Unknown error"
}
