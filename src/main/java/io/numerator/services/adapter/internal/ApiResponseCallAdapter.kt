/*
 * Retrofit adapter that reports resultType as the body type to decode and wraps every adapted call
 * in an ApiResponseCallDelegate that shares the given coroutineScope.
 */
package io.numerator.services.adapter.internal

import io.numerator.services.response.ApiResponse
import kotlinx.coroutines.CoroutineScope
import retrofit2.Call
import retrofit2.CallAdapter
import java.lang.reflect.Type

class ApiResponseCallAdapter(
        private val resultType: Type,
        private val coroutineScope: CoroutineScope
) : CallAdapter<Type, Call<ApiResponse<Type>>> {

    override fun responseType(): Type {
        return resultType
    }

    override fun adapt(call: Call<Type>): Call<ApiResponse<Type>> {
        return ApiResponseCallDelegate(call, coroutineScope)
    }
}
