/*
 * Wraps an unexpected failure and reports the request tracing as its message when tracing is
 * present.
 */
package io.numerator.common.exception

class UnexpectedApiException (
    override val cause: Throwable?,
    private val httpInfoTracing: HttpInfoTracing?
) : Exception() {

    override val message: String?
        get() {
            val infoStr = httpInfoTracing?.toString()
            val causeStr = cause?.message
            // Tracing wins over the cause's message; with neither, the message is null.
            return infoStr ?: causeStr
        }
}
