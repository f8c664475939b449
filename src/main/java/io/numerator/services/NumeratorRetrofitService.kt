/*
 * Declares the SDK's feature-flag HTTP endpoints as Retrofit suspend functions and builds the
 * client that implements them. The create function builds an OkHttp client with timeouts and four
 * interceptors, then gives it to Retrofit with a Jackson converter and two call adapter factories.
 * It then asks Retrofit for an implementation of the given interface type. Every endpoint is a
 * POST whose result comes wrapped in ApiResponse.
 */
package io.numerator.services

import io.numerator.entities.FeatureFlag
import io.numerator.entities.FeatureFlagCollection
import io.numerator.entities.FeatureFlagListResponse
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.services.adapter.ApiResponseCallAdapterFactory
import io.numerator.services.adapter.AppErrorsCallAdapterFactory
import io.numerator.services.interceptor.ETagInterceptor
import io.numerator.services.interceptor.EmptyBodyInterceptor
import io.numerator.services.interceptor.EnvKeyInterceptor
import io.numerator.services.interceptor.JsonContentTypeInterceptor
import io.numerator.services.request.FlagListRequest
import io.numerator.services.request.FlagVariationRequest
import io.numerator.services.request.PollingFlagsRequest
import io.numerator.services.response.ApiResponse

import java.util.concurrent.TimeUnit

import kotlin.time.Duration

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface NumeratorRetrofitService {
    @POST("/api/v1/sdk/feature-flag/listing")
    suspend fun getFlagList(
        @Body requestBody: FlagListRequest
    ): ApiResponse<FeatureFlagListResponse>

    @POST("/api/v1/sdk/feature-flag/detail-by-key")
    suspend fun getFlagDetailByKey(
        @Query("key") flagKey: String
    ): ApiResponse<FeatureFlag>

    @POST("/api/v1/sdk/feature-flag/by-key")
    suspend fun getFlagByKeyWithContext(
        @Body body: FlagVariationRequest
    ): ApiResponse<FeatureFlagVariationValue>

    @POST("/api/v1/sdk/feature-flag/polling")
    suspend fun pollingFlags(
        @Body body: PollingFlagsRequest
    ): ApiResponse<FeatureFlagCollection>

    companion object {
        // The result is typed as the base interface even when klass names a subinterface, so
        // callers must cast to reach any extra methods.
        fun <T : NumeratorRetrofitService> create(
            baseUrl: String,
            apiKey: String,
            requestTimeoutSeconds: Duration,
            readTimeoutSeconds: Duration,
            writeTimeoutSeconds: Duration,
            klass: Class<T>,
        ): NumeratorRetrofitService {
            // Each Duration is cut to whole seconds, so 1.9s becomes 1 second and anything under a
            // second becomes 0, which OkHttp treats as no timeout; application interceptors run in
            // the order they are added.
            val okHttpClient = OkHttpClient.Builder()
                .callTimeout(requestTimeoutSeconds.inWholeSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds.inWholeSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds.inWholeSeconds, TimeUnit.SECONDS)
                .addInterceptor(ETagInterceptor())
                .addInterceptor(EnvKeyInterceptor(apiKey = apiKey))
                .addInterceptor(EmptyBodyInterceptor())
                .addInterceptor(JsonContentTypeInterceptor())
                .build()

            // Retrofit asks call adapter factories in registration order and uses the first one
            // that returns an adapter, so AppErrorsCallAdapterFactory gets the first chance at
            // every method's return type.
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(
                    JacksonConverterFactory.create(
                        configureObjectMapper()
                    )
                )
                .addCallAdapterFactory(AppErrorsCallAdapterFactory())
                .addCallAdapterFactory(ApiResponseCallAdapterFactory.create())
                .client(okHttpClient)
                .build()

            return retrofit.create(klass)
        }
    }
}
