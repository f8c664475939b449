/*
 * Adds the X-NUM-API-KEY header, carrying the key given at construction, to every request, and
 * prints any request body to standard output before sending the request on.
 */
package io.numerator.services.interceptor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class EnvKeyInterceptor(private val apiKey: String) : Interceptor {
    companion object {
        private const val X_NUM_API_KEY_HEADER_KEY = "X-NUM-API-KEY"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain
            .request()
            .newBuilder()
            .addHeader(X_NUM_API_KEY_HEADER_KEY, apiKey)
            .build()
        // Writing the body into a separate buffer leaves the request that is sent unchanged. The
        // printed text is decoded as UTF-8.
        request.body?.run {
            val buffer = Buffer()
            writeTo(buffer)
            val jsonBody = buffer.readString(Charsets.UTF_8)
            println("JSON Request body: $jsonBody")
        }
        return chain.proceed(request)
    }
}
