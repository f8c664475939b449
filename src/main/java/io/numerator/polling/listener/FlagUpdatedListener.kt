/*
 * Callback contract with one no-argument notification method, onFlagUpdated.
 */
package io.numerator.polling.listener

interface FlagUpdatedListener {
    fun onFlagUpdated()
}
