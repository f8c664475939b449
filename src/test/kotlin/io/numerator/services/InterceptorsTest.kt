/*
 * Tests four OkHttp interceptors one at a time. Each call builds a fresh OkHttpClient holding only
 * the given interceptor and sends one request to a MockWebServer. The request is a POST with body
 * "{}" unless post is false. Responses are enqueued in the order the calls are made, and recorded
 * requests are taken back in that order.
 */
package io.numerator.services

import io.numerator.services.interceptor.ETagInterceptor
import io.numerator.services.interceptor.EmptyBodyInterceptor
import io.numerator.services.interceptor.JsonContentTypeInterceptor
import io.numerator.services.interceptor.LoggingInterceptor
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InterceptorsTest {
    private val server = MockWebServer()

    @AfterEach
    fun stop() = server.shutdown()

    private fun call(interceptor: Interceptor, path: String = "/", post: Boolean = true) =
        OkHttpClient.Builder().addInterceptor(interceptor).build().newCall(
            Request.Builder().url(server.url(path)).apply { if (post) post("{}".toRequestBody()) }.build()
        ).execute()

    @Test
    fun `LoggingInterceptor logs a request and its response and keeps the body readable`() {
        server.enqueue(MockResponse().setBody("hello"))
        val out = ByteArrayOutputStream()
        val console = System.out
        // System.out is swapped to capture the log. The finally block restores it even if the call
        // throws.
        System.setOut(PrintStream(out, true))
        val body = try {
            call(LoggingInterceptor(), "/logged").body?.string()
        } finally {
            System.setOut(console)
        }

        // The body can still be read after logging printed it, so logging leaves it intact.
        assertEquals("hello", body)
        val log = out.toString()
        listOf("URL: ${server.url("/logged")}", "Method: POST", "Body: {}", "Code: 200", "Body: hello").forEach {
            assertTrue(log.contains(it), log)
        }
    }

    @Test
    fun `EmptyBodyInterceptor turns 204 into 200, and a 304 on polling into an empty flags body`() {
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(MockResponse().setResponseCode(304))

        // A 204 comes back as 200.
        assertEquals(200, call(EmptyBodyInterceptor()).code)
        // On the polling path, a 304 keeps its code but gets a pretty-printed body with an empty
        // flags list.
        val notModified = call(EmptyBodyInterceptor(), "/api/v1/sdk/feature-flag/polling")
        assertEquals(304, notModified.code)
        assertEquals("{\n  \"flags\": []\n}", notModified.body?.string())
    }

    @Test
    fun `ETagInterceptor sends the kept ETag and keeps it when a response has none`() {
        // One instance serves all three calls, so the ETag it keeps carries over between them.
        val interceptor = ETagInterceptor()
        server.enqueue(MockResponse().setHeader("ETag", "v1"))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        repeat(3) { call(interceptor).close() }

        // The first request sends an empty If-None-Match. The second sends "v1". The third still
        // sends "v1", although the second response had no ETag.
        assertEquals("", server.takeRequest().getHeader("If-None-Match"))
        assertEquals("v1", server.takeRequest().getHeader("If-None-Match"))
        assertEquals("v1", server.takeRequest().getHeader("If-None-Match"))
    }

    @Test
    fun `JsonContentTypeInterceptor sets the JSON headers on POST only`() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        call(JsonContentTypeInterceptor()).close()
        call(JsonContentTypeInterceptor(), post = false).close()

        val post = server.takeRequest()
        assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"))
        assertEquals("application/json", post.getHeader("Accept"))
        // The GET request gets no Accept header.
        assertNull(server.takeRequest().getHeader("Accept"))
    }
}
