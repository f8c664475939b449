package io.numerator.services

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The converter's mapper: Kotlin classes bind through the Kotlin module, and JSON properties the
 * entities do not declare are ignored.
 */
internal fun configureObjectMapper(): ObjectMapper =
    jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
