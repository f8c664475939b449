/*
 * Tests the SDK's Retrofit HTTP layer against a local MockWebServer: the error-mapping call
 * adapter, the ApiResponse wrapper and the polling service built by
 * NumeratorRetrofitService.create. Each test queues canned responses that the server hands out one
 * per request in queue order, so the calls that follow must run in that same order. Each test ends
 * by shutting the server down so that the last call fails to connect, and the AfterEach hook shuts
 * it down again.
 */
package io.numerator.services

import io.numerator.KEY
import io.numerator.common.exception.NumeratorApiException
import io.numerator.common.exception.NumeratorUnauthorizedException
import io.numerator.common.exception.UnexpectedApiException
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.NumeratorAPIError
import io.numerator.json
import io.numerator.services.adapter.AppErrorsCallAdapterFactory
import io.numerator.services.request.PollingFlagsRequest
import io.numerator.services.response.ApiResponse
import io.numerator.services.response.Status
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.http.POST

class ServicesTest {
    private val server = MockWebServer()

    interface Api {
        @POST("/api/v1/sdk/feature-flag/by-key")
        fun byKey(): Call<FeatureFlagVariationValue>
    }

    /**
     * Builds a client for the test Api on the mock server; with no factories passed Retrofit falls
     * back to its default call adapter, so non-2xx replies come back as plain Responses instead of
     * exceptions.
     */
    private fun api(vararg factories: AppErrorsCallAdapterFactory) = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .addConverterFactory(JacksonConverterFactory.create(configureObjectMapper()))
        .apply { factories.forEach { addCallAdapterFactory(it) } }
        .build().create(Api::class.java)

    @AfterEach
    fun stop() = server.shutdown()

    @Test
    fun `AppErrors turns 401, an error body and a refused connection into the common exceptions`() {
        val api = api(AppErrorsCallAdapterFactory())
        // The four queued replies answer the four byKey calls below in order: success, 304, 401,
        // then a 404 with an error body.
        server.enqueue(json("""{"key": "a", "value": {"boolean_value": true}, "value_type": "BOOLEAN"}"""))
        server.enqueue(MockResponse().setResponseCode(304))
        server.enqueue(json("{}", 401))
        server.enqueue(json("""{"message": "Flag a not found", "http_status": 404}""", 404))

        // The test expects the snake_case "boolean_value" field to land in booleanValue through
        // the configured mapper.
        assertEquals(true, api.byKey().execute().body()?.value?.booleanValue)
        // A 304 is not turned into an exception by the adapter; execute returns it with its code.
        assertEquals(304, api.byKey().execute().code())
        assertThrows<NumeratorUnauthorizedException> { api.byKey().execute() }
        // The 404 is fetched with enqueue so that the adapter's asynchronous path is checked as
        // well, and failure.get() blocks until onFailure completes the future.
        val failure = CompletableFuture<Throwable>()
        api.byKey().enqueue(object : Callback<FeatureFlagVariationValue> {
            override fun onResponse(call: Call<FeatureFlagVariationValue>, response: Response<FeatureFlagVariationValue>) {}
            override fun onFailure(call: Call<FeatureFlagVariationValue>, t: Throwable) {
                failure.complete(t)
            }
        })
        val notFound = assertInstanceOf(NumeratorApiException::class.java, failure.get())
        assertEquals(NumeratorAPIError("Flag a not found", 404), notFound.data)
        // The exception's message is expected to name the HTTP method of the failed request.
        assertTrue(notFound.message.contains("method=POST"), notFound.message)

        // With the server down the next request cannot connect, and the adapter is expected to
        // report that as UnexpectedApiException with the full request URL in its message.
        server.shutdown()
        val refused = assertThrows<UnexpectedApiException> { api.byKey().execute() }
        assertTrue(refused.message!!.contains(server.url("/api/v1/sdk/feature-flag/by-key").toString()), refused.message)
    }

    @Test
    fun `apiResponseOf wraps a Retrofit call as FETCHED, NOTMODIFIED or FAILED`() {
        // No adapter is installed here, so every status code reaches apiResponseOf as a Response
        // for it to classify.
        val api = api()
        server.enqueue(json("""{"key": "a", "value": {"long_value": 3}, "value_type": "LONG"}"""))
        server.enqueue(MockResponse().setResponseCode(304))
        server.enqueue(json("""{"message": "broken"}""", 500))
        server.enqueue(MockResponse().setResponseCode(204))

        val fetched = ApiResponse.apiResponseOf { api.byKey().execute() }
        assertEquals(Status.FETCHED, fetched.status)
        assertEquals(3L, fetched.data?.value?.longValue)
        assertEquals(Status.NOTMODIFIED, ApiResponse.apiResponseOf { api.byKey().execute() }.status)
        val failed = ApiResponse.apiResponseOf { api.byKey().execute() }
        assertEquals(Status.FAILED, failed.status)
        // For a failure, the error message is expected to be the raw response body text.
        assertEquals("""{"message": "broken"}""", failed.error?.message)
        // The 204 carries no body; the call is cast to Response<Any> because a missing body is
        // expected to yield Unit as data.
        val empty: ApiResponse<Any> = ApiResponse.apiResponseOf { api.byKey().execute() as Response<Any> }
        assertEquals(Unit, empty.data)
        server.shutdown()
        // A refused connection is expected to come back as FAILED, not as a thrown exception.
        assertEquals(Status.FAILED, ApiResponse.apiResponseOf { api.byKey().execute() }.status)
    }

    @Test
    fun `the service answers FETCHED, NOTMODIFIED on 304 and FAILED with the error's message`() = runBlocking {
        val service = NumeratorRetrofitService.create(
            server.url("/").toString(), KEY, 5.seconds, 5.seconds, 5.seconds, NumeratorRetrofitService::class.java
        )
        // The first reply carries an ETag of v1; only the statuses of the three polls are checked.
        server.enqueue(json("""{"flags": []}""").setHeader("ETag", "v1"))
        server.enqueue(MockResponse().setResponseCode(304))
        server.enqueue(json("""{"message": "Busy", "http_status": 503}""", 503))

        assertEquals(Status.FETCHED, service.pollingFlags(PollingFlagsRequest()).status)
        assertEquals(Status.NOTMODIFIED, service.pollingFlags(PollingFlagsRequest()).status)
        val failed = service.pollingFlags(PollingFlagsRequest())
        assertEquals(Status.FAILED, failed.status)
        // The FAILED result is expected to carry the message from the 503 error body.
        assertTrue(failed.error!!.message!!.contains("Busy"), failed.error?.message)
        server.shutdown()
        assertEquals(Status.FAILED, service.pollingFlags(PollingFlagsRequest()).status)
    }
}
