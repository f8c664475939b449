/*
 * Rewrites bodiless responses after the call returns. A 304 from a URL containing "polling" gets a
 * JSON body with an empty flags array. A 204 or 205 is turned into a 200, with an empty text body
 * when the original body's length is unknown.
 */
package io.numerator.services.interceptor

import javax.net.ssl.HttpsURLConnection
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class EmptyBodyInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response: Response = chain.proceed(chain.request())
        if (chain.request().url.toString().contains("polling")) {
            val emptyJsonBody: String = "{\n  \"flags\": []\n}"
            // The status stays 304 and only the body is replaced, so code that parses it sees no
            // flags.
            if (response.code == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                return response.newBuilder()
                    .code(HttpsURLConnection.HTTP_NOT_MODIFIED)
                    .body(emptyJsonBody.toResponseBody("application/json".toMediaTypeOrNull()))
                    .build()
            }
        }
        return if (response.isSuccessful && (response.code == HttpsURLConnection.HTTP_NO_CONTENT ||
            response.code == HttpsURLConnection.HTTP_RESET)) {
            // A known length (zero or more) keeps the original body. A null body or a length of -1
            // gets an empty text/plain body instead.
            if (response.body?.contentLength()?.takeIf { it >= 0 } != null) {
                response.newBuilder()
                    .code(HttpsURLConnection.HTTP_OK)
                    .build()
            } else {
                val emptyTextBody = "".toResponseBody("text/plain".toMediaType())
                response.newBuilder()
                    .code(HttpsURLConnection.HTTP_OK)
                    .body(emptyTextBody)
                    .build()
            }
        } else {
            response
        }
    }
}
