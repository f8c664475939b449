/*
 * Wraps a Retrofit call so results are handed on as a successful Response holding an ApiResponse
 * with status FETCHED, NOTMODIFIED or FAILED. enqueueImpl runs the request in a coroutine launched
 * on the shared scope, and executeImpl blocks the calling thread. Both map the HTTP code the same
 * way against NumeratorServiceInitializer.successCodeRange. cloneImpl builds a fresh delegate
 * around a copy of the wrapped call.
 */
package io.numerator.services.adapter.internal

import io.numerator.entities.NumeratorAPIError
import io.numerator.services.NumeratorServiceInitializer
import io.numerator.services.response.ApiResponse
import io.numerator.services.response.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.awaitResponse
import java.net.HttpURLConnection

class ApiResponseCallDelegate<T : Any>(
        proxy: Call<T>,
        private val coroutineScope: CoroutineScope
) : CallDelegate<T, ApiResponse<T>>(proxy) {

    override fun enqueueImpl(callback: Callback<ApiResponse<T>>) {
        coroutineScope.launch {
            try {
                val response = proxy.awaitResponse()
                val successCodeRange = NumeratorServiceInitializer.successCodeRange
                val apiResponse: ApiResponse<T> = try {
                    // Branches are tried in order, so a code inside successCodeRange wins even
                    // over 304. If the range were 200..299, a 204 gives FETCHED, 304 gives
                    // NOTMODIFIED and 404 gives FAILED. A null body becomes Unit, so FETCHED still
                    // carries a value.
                    when (response.code()) {
                        in successCodeRange -> ApiResponse(Status.FETCHED, response.body() ?: Unit as T)
                        HttpURLConnection.HTTP_NOT_MODIFIED -> ApiResponse(Status.NOTMODIFIED)
                        else -> {
                            // Without an error body, the Response's own text becomes the error
                            // message.
                            val errorMsg = response.errorBody()?.string() ?: response.toString()
                            ApiResponse(Status.FAILED, null, NumeratorAPIError(errorMsg))
                        }
                    }
                } catch (ex: Exception) {
                    // Catches errors raised while mapping, such as a failed read of the error
                    // body, and turns them into FAILED.
                    ApiResponse(Status.FAILED, null, NumeratorAPIError(ex.message))
                }
                callback.onResponse(this@ApiResponseCallDelegate, Response.success(apiResponse))
            } catch (e: Exception) {
                val apiResponse = ApiResponse<T>(Status.FAILED, null, NumeratorAPIError(e.message))
                callback.onResponse(this@ApiResponseCallDelegate, Response.success(apiResponse))
            }
        }
    }

    /**
     * Blocks the caller until the request finishes. Unlike enqueueImpl, an exception thrown by
     * proxy.execute is not caught here and reaches the caller.
     */
    override fun executeImpl() = runBlocking(coroutineScope.coroutineContext) {
        val response = proxy.execute()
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
        Response.success(apiResponse)
    }

    /**
     * Clones the wrapped call, because a Retrofit Call can run only once, and keeps the same
     * scope.
     */
    override fun cloneImpl() = ApiResponseCallDelegate(proxy.clone(), coroutineScope)
}
