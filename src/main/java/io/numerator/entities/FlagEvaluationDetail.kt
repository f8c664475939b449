/*
 * Pairs a flag key with its evaluated value and an optional reason map.
 */
package io.numerator.entities

data class FlagEvaluationDetail<out T>(
    val key: String,
    val value: T,
    val reason: Map<String, Any>? = null
)
