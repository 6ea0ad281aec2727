package com.xt.powersave.relaxed.apix

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the common parameters (brand, request time, app source, version, channel) to every request
 * as query parameters.
 */
class CommonParamsInterceptor(private val params: Map<String, Any>) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.newBuilder()
        params.forEach { (name, value) -> url.addQueryParameter(name, value.toString()) }
        return chain.proceed(request.newBuilder().url(url.build()).build())
    }
}
