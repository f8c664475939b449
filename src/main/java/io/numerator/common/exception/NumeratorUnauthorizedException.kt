/*
 * Signals an authorization failure; the error code, possibly null, becomes the exception message.
 */
package io.numerator.common.exception

class NumeratorUnauthorizedException(private val errorCode: String?) : Exception(errorCode)
