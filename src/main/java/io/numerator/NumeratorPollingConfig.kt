/*
 * Polling settings; defaults are pollImmediate true and DEFAULT_POLLING_INTERVAL.
 */
package io.numerator

public data class NumeratorPollingConfig(
    val pollImmediate: Boolean = true,
    val pollingInterval: Long = NumeratorConstants.DEFAULT_POLLING_INTERVAL,
)
