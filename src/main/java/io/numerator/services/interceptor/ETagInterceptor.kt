/*
 * Keeps the last non-empty ETag seen on any response and sends it as If-None-Match on each later
 * request passing through this same instance.
 */
package io.numerator.services.interceptor

import okhttp3.Interceptor
import okhttp3.Response

class ETagInterceptor : Interceptor {
    private var currentETag: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        // Until a response has carried an ETag, the header is still sent, with an empty value.
        val currentETagValue = currentETag ?: ""
        val request = chain.request().newBuilder()
            .header("If-None-Match", currentETagValue)
            .build()

        val response = chain.proceed(request)

        // An absent or empty ETag leaves the stored one in place.
        response.header("ETag")?.let { newETag ->
            if (newETag.isNotEmpty()) {
                currentETag = newETag
            }
        }

        return response
    }
}
