package io.numerator.entities

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Feature flag resource
 *
 * @property name Name of the flag
 * @property key Key of the flag
 * @property status Flag status
 * @property description Flag description
 * @property defaultOnVariation Default flag variation value if enabled
 * @property defaultOffVariation Default flag variation value if disabled
 * @property valueType Type of the flag
 * @property createdAt Date the flag was created
 * @constructor Instantiate via Jackson mapper - see FeatureFlagListResponse
 */
data class FeatureFlag @JsonCreator constructor(
    @JsonProperty("name")
    val name: String,
    @JsonProperty("key")
    val key: String,
    @JsonProperty("status")
    val status: String,
    @JsonProperty("description")
    val description: String?,
    @JsonProperty("default_on_variation")
    val defaultOnVariation: FlagVariation,
    @JsonProperty("default_off_variation")
    val defaultOffVariation: FlagVariation,
    @JsonProperty("value_type")
    val valueType: FlagValueType,
    @JsonProperty("created_at")
    val createdAt: String
)
