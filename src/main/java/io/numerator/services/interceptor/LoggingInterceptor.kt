/*
 * Prints each request's URL, method, headers and body, then forwards the request down the chain.
 * Afterwards it prints the response URL, status code, elapsed time and body to standard output.
 */
package io.numerator.services.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

class LoggingInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        println("--------------------START REQUEST--------------------")
        println("URL: ${request.url}")
        println("Method: ${request.method}")
        println("Headers: ${request.headers}")

        request.body?.let { body ->
            val buffer = Buffer()
            body.writeTo(buffer)
            println("Body: ${buffer.readUtf8()}")
        }
        println("--------------------END REQUEST--------------------")

        // The timing wraps only chain.proceed, so it covers the rest of the chain and the exchange
        // but not the printing above.
        val startTime = System.nanoTime()
        val response = chain.proceed(request)
        val endTime = System.nanoTime()
        // Nanoseconds divided by 1,000,000.0 give fractional milliseconds, e.g. 2,500,000 ns
        // becomes 2.5 ms.
        val duration = (endTime - startTime) / 1_000_000.0 // Convert to milliseconds

        println("--------------------START RESPONSE--------------------")
        println("URL: ${response.request.url}")
        println("Code: ${response.code}")
        println("Duration: $duration ms")

        response.body?.let { body ->
            val bodyString = body.string()
            println("Body: $bodyString")
            return response.newBuilder().body(bodyString.toResponseBody(body.contentType())).build()
        }
        println("--------------------END RESPONSE--------------------")

        return response
    }
}
