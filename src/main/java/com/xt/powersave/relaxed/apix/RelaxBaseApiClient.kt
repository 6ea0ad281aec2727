/*
 * Builds Retrofit services on an OkHttpClient whose interceptors run in a fixed order: common
 * parameters, basic logging, then body buffering. Connect and read timeouts are five seconds each.
 * Subclasses adjust the client through configureClient and may override buildCommonParams to
 * change the shared parameters.
 */
package com.xt.powersave.relaxed.apix

import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.AppVersionUtil
import com.xt.powersave.relaxed.util.DeviceUtils

import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit

abstract class RelaxBaseApiClient {


    companion object Defaults

    // Reads the whole response body and hands on a fresh copy of it
    private val interceptor = object : Interceptor{
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response = chain.proceed(request)
            val contentType = response.body?.contentType()
            // string() consumes and closes the original body, so the response must be rebuilt with
            // a new body from the same text and content type; with no body, the new response has
            // none either.
            val content = response.body?.string()
            return response.newBuilder().body(content?.toResponseBody(contentType))
                .build()
        }
    }

    private fun buildHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val logger = HttpLoggingInterceptor()
        logger.level = HttpLoggingInterceptor.Level.BASIC
        // configureClient runs before build, so a subclass can change timeouts or add interceptors
        // here; any it adds run after these three.
        configureClient(builder
            .addInterceptor(CommonParamsInterceptor(buildCommonParams()))
            .addInterceptor(logger)
            .addInterceptor(interceptor)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS))
        return builder.build()
        }

    protected abstract fun configureClient(builder:OkHttpClient.Builder)

    /**
     * Each call builds a new OkHttpClient and Retrofit instance; hostKey is a key that
     * RelaxApiHost.getHost resolves.
     */
    fun <S> createService(service: Class<S>,hostKey:Int): S {
        return Retrofit.Builder()
            .client(buildHttpClient())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(RelaxApiHost.getHost(hostKey))
            .build()
            .create(service)
    }

    /**
     * Evaluated once per client build, so reqtime holds the moment the service was created, not
     * the moment of each request.
     */
    protected open fun buildCommonParams(): MutableMap<String,Any>{
        val reqParams: MutableMap<String,Any> = HashMap()
        reqParams["brand"] =  DeviceUtils.getManufacturer().lowercase(Locale.getDefault())
        reqParams["reqtime"] = System.currentTimeMillis()
        reqParams["reqAppSource"] = "qssdgj"
        // Dots are removed before parsing, so "1.2.3" becomes 123; toInt throws if any non-digit
        // remains.
        reqParams["appver"] = AppVersionUtil.getVersionName().replace(".","").toInt()
        reqParams["reqimei"] = ""
        // Empty string when PowerPrefs has nothing stored under dst_chl.
        reqParams["channel"] = PowerPrefs.getString("dst_chl") ?: ""
        return reqParams
    }
}
