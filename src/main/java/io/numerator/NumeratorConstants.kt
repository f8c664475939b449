/*
 * Default timeouts in seconds, as NumeratorConfig reads them, and the default polling interval.
 */
package io.numerator

public object NumeratorConstants {
    public const val REQUEST_TIMEOUT: Long = 30

    public const val READ_TIMEOUT: Long = 60

    public const val WRITE_TIMEOUT: Long = 60

    public const val DEFAULT_POLLING_INTERVAL: Long = 30000
}
