package io.numerator.entities

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Feature flag list response resource
 *
 * @constructor Instantiate via Jackson mapper
 */
data class FeatureFlagListResponse @JsonCreator constructor(
    @JsonProperty("count") override val count: Int,
    @JsonProperty("data") override val data: List<FeatureFlag>,
) : PageableResponse<FeatureFlag>
