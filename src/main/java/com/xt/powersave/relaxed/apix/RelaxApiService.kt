/*
 * Declares the Retrofit endpoints as suspend functions. Feedback, agreement config and update info
 * use relative paths under the client's base URL. The two Baidu calls use absolute URLs, which
 * Retrofit uses in place of that base URL. Most results come wrapped in RelaxApiResult, but the
 * token call returns SafeBdTokenResponse unwrapped.
 */
package com.xt.powersave.relaxed.apix

import com.xt.powersave.relaxed.bean.RelaxAgreementConfig
import com.xt.powersave.relaxed.bean.RelaxFeedbackBean
import com.xt.powersave.relaxed.bean.RelaxUpdateBean
import com.xt.powersave.relaxed.bean.RelaxUpdateRequest
import com.xt.powersave.relaxed.ui.translation.SafeBdTokenResponse
import com.xt.powersave.relaxed.ui.translation.TranslationResponse

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * translatePicture sends a multipart body: the PartMap adds named form fields beside the single
 * file Part, and the access token goes in the query string rather than the body.
 */
interface RelaxApiService{
    /**
     * 提交反馈
     */
    @POST("ntyyap/agmbrv/feedback/add.json")
    suspend fun submitFeedback(@Body feedback: RelaxFeedbackBean): RelaxApiResult<String>

    /**
     * 用户隐私协议 服务协议
     */
    @POST("ntyyap/agmbrv/protocol/config/getConfig.json")
    suspend fun fetchAgreementConfig(): RelaxApiResult<List<RelaxAgreementConfig>>

    /**
     * 版本更新
     */
    @POST("ntyyap/agmbrv/configInfo/list.json")
    suspend fun fetchUpdateInfo(@Body request: RelaxUpdateRequest): RelaxApiResult<RelaxUpdateBean>

    /**
     * 获取百度接口token
     */
    @POST("https://aip.baidubce.com/oauth/2.0/token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=client_credentials")
    suspend fun fetchAccessToken():SafeBdTokenResponse

    /**
     * 发起图片翻译请求
     * aip.baidubce.com/file/2.0/mt/pictrans/v1
     */
    @POST("https://aip.baidubce.com/file/2.0/mt/pictrans/v1")
    @Multipart
    suspend fun translatePicture(
        @Query("access_token") accessToken: String,
        @PartMap params: HashMap<String, RequestBody>,
        @Part body: MultipartBody.Part
    ): RelaxApiResult<TranslationResponse>
}
