/*
 * Marks POST, PUT and PATCH requests as sending and expecting JSON by setting Content-Type and
 * Accept. Requests with any other method pass through with their headers untouched.
 */
package io.numerator.services.interceptor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class JsonContentTypeInterceptor : Interceptor {
    companion object {
        private const val CONTENT_TYPE_HEADER_VALUE = "application/json; charset=utf-8"
        private const val ACCEPT_HEADER_VALUE = "application/json"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val requestBuilder: Request.Builder = originalRequest.newBuilder()

        if (originalRequest.method in listOf(
                "POST",
                "PUT",
                "PATCH"
            )
        ) {
            // header() replaces any value already present, so a Content-Type or Accept set earlier
            // by the caller is overwritten.
            requestBuilder.header("Content-Type", CONTENT_TYPE_HEADER_VALUE)
            requestBuilder.header("Accept", ACCEPT_HEADER_VALUE)
        }

        val request = requestBuilder.build()

        return chain.proceed(request)
    }
}
