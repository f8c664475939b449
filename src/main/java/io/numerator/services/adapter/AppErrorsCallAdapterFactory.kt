package io.numerator.services.adapter

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Wraps the next factory's adapter for every Call return type, so HTTP errors become the
 * exceptions in common/exception before that adapter sees them. Other return types get null.
 */
class AppErrorsCallAdapterFactory : CallAdapter.Factory() {
    @Suppress("UNCHECKED_CAST")
    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit,
    ): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java) {
            return null
        }
        val delegateAdapter = retrofit.nextCallAdapter(this, returnType, annotations)
        return AppErrorsCallAdapter(retrofit, delegateAdapter as CallAdapter<Any, Call<*>>)
    }
}
