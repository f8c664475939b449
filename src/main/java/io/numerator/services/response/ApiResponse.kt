/*
 * Wraps the outcome of a Retrofit call as a status plus either data or an error. apiResponseOf
 * runs the given call and maps its HTTP code to FETCHED, NOTMODIFIED or FAILED. It also turns any
 * thrown exception into FAILED. The is* methods let callers branch on that status.
 */
package io.numerator.services.response

import io.numerator.entities.NumeratorAPIError
import io.numerator.services.NumeratorServiceInitializer

import java.net.HttpURLConnection

import retrofit2.Response

class ApiResponse<T>(
        val status: Status,
        val data: T? = null,
        val error: NumeratorAPIError? = null
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        inline fun <T> apiResponseOf(successCodeRange: IntRange = NumeratorServiceInitializer.successCodeRange, f: () -> Response<T>): ApiResponse<T> {
            return try {
                val response = f()
                when(response.code()) {
                    in successCodeRange -> {
                        // A successful response without a body carries Unit as its data
                        ApiResponse(Status.FETCHED, response.body() ?: Unit as T)
                    }

                    // This is checked only after the success range, so a 304 inside a custom range
                    // counts as FETCHED.
                    HttpURLConnection.HTTP_NOT_MODIFIED -> {
                        ApiResponse(Status.NOTMODIFIED)
                    }
                    else -> {
                        // The error body's text becomes the message, or the response's string form
                        // when there is no error body.
                        ApiResponse(Status.FAILED, null, NumeratorAPIError(message = response.errorBody()?.string() ?:response.toString()))
                    }
                }
            } catch (ex: Exception) {
                // Exceptions thrown by f or while reading the error body end up here, and the
                // message may be null.
                ApiResponse(Status.FAILED, null, NumeratorAPIError(message = ex.message))
            }
        }
    }

    fun isFetched(): Boolean {
        return this.status == Status.FETCHED
    }

    fun isNotModified(): Boolean {
        return this.status == Status.NOTMODIFIED
    }

    fun isFailed(): Boolean {
        return this.status == Status.FAILED
    }
}
