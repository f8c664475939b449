/*
 * Callback contract whose single method, onError, hands the implementer an Exception.
 */
package io.numerator.polling.listener

interface FlagUpdatedErrorListener {
    fun onError(e: Exception)
}
