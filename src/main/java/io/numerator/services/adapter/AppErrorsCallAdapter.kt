/*
 * Wraps another call adapter: each Call is first wrapped in AppErrorsCallDelegateHandling before
 * the delegate adapts it, and the response type stays unchanged.
 */
package io.numerator.services.adapter

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

class AppErrorsCallAdapter(
    private val retrofit: Retrofit,
    private val  delegateAdapter: CallAdapter<Any, Call<*>>
) : CallAdapter<Any, Call<*>> {
    override fun responseType(): Type = delegateAdapter.responseType()
    override fun adapt(call: Call<Any>): Call<*> = delegateAdapter.adapt(AppErrorsCallDelegateHandling(retrofit, call))
}
