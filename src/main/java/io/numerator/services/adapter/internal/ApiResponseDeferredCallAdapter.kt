/*
 * Turns a Retrofit call into a Deferred that callers await for an ApiResponse. adapt creates a
 * CompletableDeferred and ties its cancellation to the HTTP call. It then launches the request on
 * the given scope and completes the deferred with FETCHED, NOTMODIFIED or FAILED, using
 * NumeratorServiceInitializer.successCodeRange.
 */
package io.numerator.services.adapter.internal

import io.numerator.entities.NumeratorAPIError
import io.numerator.services.NumeratorServiceInitializer
import io.numerator.services.response.ApiResponse
import io.numerator.services.response.Status
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.awaitResponse
import java.lang.reflect.Type
import java.net.HttpURLConnection

class ApiResponseDeferredCallAdapter<T : Any>(
    private val resultType: Type,
    private val coroutineScope: CoroutineScope
) : CallAdapter<T, Deferred<ApiResponse<T>>> {
    override fun responseType() = resultType

    override fun adapt(call: Call<T>): Deferred<ApiResponse<T>> {
        val deferred = CompletableDeferred<ApiResponse<T>>()
        // Cancelling the deferred also cancels the underlying HTTP call
        deferred.invokeOnCompletion {
            // invokeOnCompletion also fires on normal completion, so isCancelled limits the cancel
            // to real cancellation.
            if (deferred.isCancelled && !call.isCanceled) {
                call.cancel()
            }
        }
        coroutineScope.launch {
            try {
                // If the deferred was cancelled meanwhile, this fails, and the later complete
                // calls return false, leaving it cancelled.
                val response = call.awaitResponse()
                val successCodeRange = NumeratorServiceInitializer.successCodeRange
                val apiResponse: ApiResponse<T> = try {
                    when (response.code()) {
                        in successCodeRange -> ApiResponse(Status.FETCHED, response.body() ?: Unit as T)
                        HttpURLConnection.HTTP_NOT_MODIFIED -> ApiResponse(Status.NOTMODIFIED)
                        else -> {
                            val errorMsg = response.errorBody()?.string() ?: response.toString()
                            ApiResponse(Status.FAILED, null, NumeratorAPIError(errorMsg))
                        }
                    }
                } catch (ex: Exception) {
                    ApiResponse(Status.FAILED, null, NumeratorAPIError(ex.message))
                }
                deferred.complete(apiResponse)
            } catch (e: Exception) {
                val apiResponse = ApiResponse<T>(Status.FAILED, null, NumeratorAPIError(e.message))
                deferred.complete(apiResponse)
            }
        }
        return deferred
    }
}
