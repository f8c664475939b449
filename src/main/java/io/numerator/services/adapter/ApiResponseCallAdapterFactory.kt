/*
 * Gives Retrofit adapters for methods whose return type is Call or Deferred of ApiResponse, and
 * declines every other type so that later factories can handle it. Both branches unwrap the
 * ApiResponse type argument and pass that result type, with the shared coroutine scope, to the
 * matching internal adapter.
 */
package io.numerator.services.adapter

import io.numerator.services.NumeratorServiceInitializer
import io.numerator.services.adapter.internal.ApiResponseCallAdapter
import io.numerator.services.adapter.internal.ApiResponseDeferredCallAdapter
import io.numerator.services.response.ApiResponse

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

internal class ApiResponseCallAdapterFactory private constructor(
    private val coroutineScope: CoroutineScope
) : CallAdapter.Factory() {
    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit,
    ): CallAdapter<*, *>? {
        val rawType = getRawType(returnType)
        when (rawType) {
            Call::class.java -> {
                // For Call<ApiResponse<FeatureFlag>>, callType is ApiResponse<FeatureFlag> and the
                // resultType taken from it is FeatureFlag.
                val callType = getParameterUpperBound(0, returnType as ParameterizedType)
                val callRawType = getRawType(callType)
                // Returning null lets Retrofit keep searching, so a type such as Call<String>
                // falls through to other factories.
                if (callRawType != ApiResponse::class.java) {
                    return null
                }

                val resultType = getParameterUpperBound(0, callType as ParameterizedType)
                return ApiResponseCallAdapter(resultType, coroutineScope)
            }

            Deferred::class.java -> {
                val callType = getParameterUpperBound(0, returnType as ParameterizedType)
                val callRawType = getRawType(callType)
                if (callRawType != ApiResponse::class.java) {
                    return null
                }

                val resultType = getParameterUpperBound(0, callType as ParameterizedType)
                return ApiResponseDeferredCallAdapter<Any>(resultType, coroutineScope)
            }

            else -> return null
        }
    }

    companion object {
        /**
         * The scope defaults to NumeratorServiceInitializer.numeratorScope, so adapters share its
         * SupervisorJob and IO dispatcher unless a caller passes another scope.
         */
        fun create(coroutineScope: CoroutineScope = NumeratorServiceInitializer.numeratorScope) =
            ApiResponseCallAdapterFactory(coroutineScope)
    }
}
