/*
 * Records the URL and HTTP method of a request for error reports.
 */
package io.numerator.common.exception

data class HttpInfoTracing(
    val url: String,
    val method: String
)
