/*
 * Carries an error message with an optional HTTP status code, null when unknown.
 */
package io.numerator.common.exception

data class NumeratorException(
    override val message: String,
    val statusCode: Int? = null
) : Exception(message)
