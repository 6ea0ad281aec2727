package com.xt.powersave.relaxed.apix

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Builds the RelaxApiService for the base URL key [key]. When the JVM system property
 * `relax.baidu.host` is set, calls to https://aip.baidubce.com go to that host instead (scheme,
 * host and port are replaced; path and query are kept).
 */
class RelaxApiClientBuilder(private val key: Int) : RelaxBaseApiClient() {

    fun build(): RelaxApiService = createService(RelaxApiService::class.java, key)

    override fun configureClient(builder: OkHttpClient.Builder) {
        val baiduHost = System.getProperty("relax.baidu.host")
        if (baiduHost.isNullOrEmpty()) return
        val target = baiduHost.toHttpUrl()
        builder.addInterceptor { chain ->
            val request = chain.request()
            if (request.url.host != BAIDU_HOST) return@addInterceptor chain.proceed(request)
            val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
            chain.proceed(request.newBuilder().url(url).build())
        }
    }

    companion object {
        private const val BAIDU_HOST = "aip.baidubce.com"
    }
}
