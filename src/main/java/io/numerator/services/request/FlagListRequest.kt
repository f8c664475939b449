/*
 * Jackson-mapped request holding a size and a page number.
 */
package io.numerator.services.request

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class FlagListRequest @JsonCreator constructor(
    @JsonProperty val size: Int,
    @JsonProperty val page: Int
)
