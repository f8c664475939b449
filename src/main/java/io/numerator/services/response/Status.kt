/*
 * The three outcomes an ApiResponse can hold, chosen by apiResponseOf.
 */
package io.numerator.services.response

enum class Status {
    FETCHED,
    NOTMODIFIED,
    FAILED
}
