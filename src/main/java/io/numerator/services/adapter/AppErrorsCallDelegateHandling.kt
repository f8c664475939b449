/*
 * Wraps a Retrofit call so that callers see failures only as exceptions from common/exception.
 * Both enqueue and execute run each response through toException. 2xx and 304 pass through. 401
 * becomes NumeratorUnauthorizedException with the invalid-key message. Any other status becomes
 * NumeratorApiException built from the parsed error body. Transport failures become
 * UnexpectedApiException, which carries the request's URL and method taken from the proxy.
 */
package io.numerator.services.adapter

import io.numerator.common.NumeratorLogMessage
import io.numerator.common.exception.HttpInfoTracing
import io.numerator.common.exception.NumeratorApiException
import io.numerator.common.exception.NumeratorUnauthorizedException
import io.numerator.common.exception.UnexpectedApiException
import io.numerator.entities.NumeratorAPIError
import io.numerator.services.adapter.internal.CallDelegate
import java.io.IOException
import java.net.HttpURLConnection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Passes successful responses and 304 on. Every other outcome becomes an exception from
 * common/exception, handed to onFailure by enqueue and thrown by execute.
 */
class AppErrorsCallDelegateHandling(
    private val retrofit: Retrofit,
    proxy: Call<Any>
) : CallDelegate<Any, Any>(proxy) {

    override fun enqueueImpl(callback: Callback<Any>) {
        // The inner callback passes the wrapping call, not the proxy, to the caller's callback, so
        // the caller gets back the Call it enqueued.
        proxy.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val error = toException(response)
                if (error == null) {
                    callback.onResponse(this@AppErrorsCallDelegateHandling, response)
                } else {
                    callback.onFailure(this@AppErrorsCallDelegateHandling, error)
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                // Every throwable is wrapped here, not only IOException, so async callers always
                // get an UnexpectedApiException.
                callback.onFailure(this@AppErrorsCallDelegateHandling, UnexpectedApiException(t, httpInfoTracing()))
            }
        })
    }

    override fun executeImpl(): Response<Any> {
        val response = try {
            // Only IOException is converted on this path; other exceptions from execute propagate
            // unchanged.
            proxy.execute()
        } catch (e: IOException) {
            throw UnexpectedApiException(e, httpInfoTracing())
        }
        toException(response)?.let { throw it }
        return response
    }

    /**
     * A Retrofit Call runs once, so a retry needs a clone. Wrapping the proxy's clone keeps the
     * same error mapping on the new call.
     */
    override fun cloneImpl() = AppErrorsCallDelegateHandling(retrofit, proxy.clone())

    private fun httpInfoTracing() = HttpInfoTracing(proxy.request().url.toString(), proxy.request().method)

    private fun toException(response: Response<Any>): Exception? = when {
        // 304 counts as no error, so a not-modified answer reaches the caller as an ordinary
        // response.
        response.isSuccessful || response.code() == HttpURLConnection.HTTP_NOT_MODIFIED -> null
        response.code() == HttpURLConnection.HTTP_UNAUTHORIZED ->
            NumeratorUnauthorizedException(NumeratorLogMessage.INVALID_SDK_KEY_ERROR)
        else -> NumeratorApiException(readError(response), httpInfoTracing())
    }

    /**
     * Reads the error body with Retrofit's converter; a missing or unreadable body gets a made-up
     * message with the response's status.
     */
    private fun readError(response: Response<Any>): NumeratorAPIError {
        val error = try {
            response.errorBody()?.let {
                // Any conversion failure falls to the catch below. Example: a 500 with body "not
                // json" and reason "Server Error" ends as the unexpected-response message built
                // from "Server Error", with code 500.
                retrofit.responseBodyConverter<NumeratorAPIError>(NumeratorAPIError::class.java, emptyArray()).convert(it)
            }
        } catch (e: Exception) {
            null
        }
        return error ?: NumeratorAPIError(NumeratorLogMessage.getUnexpectedHttpResponse(response.message()), response.code())
    }
}
