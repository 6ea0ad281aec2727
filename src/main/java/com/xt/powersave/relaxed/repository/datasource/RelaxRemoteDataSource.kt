/*
 * Sends feedback, fetches update info and uploads a picture for translation, turning each server
 * reply into a RelaxResultData. Every call builds a fresh client with RelaxApiClientBuilder(2), so
 * no state is kept between calls. feedback and fetchUpdate run inside NetworkUtils.execute, while
 * getTranslation calls the client directly.
 */
package com.xt.powersave.relaxed.repository.datasource

import com.xt.powersave.relaxed.apix.RelaxApiClientBuilder
import com.xt.powersave.relaxed.bean.RelaxFeedbackBean
import com.xt.powersave.relaxed.bean.RelaxUpdateBean
import com.xt.powersave.relaxed.bean.RelaxUpdateRequest
import com.xt.powersave.relaxed.ui.translation.TranslationResponse
import com.xt.powersave.relaxed.bean.base.RelaxResultData
import com.xt.powersave.relaxed.util.NetworkUtils
import com.xt.powersave.relaxed.util.NullCheckUtils

import java.io.IOException
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

class RelaxRemoteDataSource {


    /**
     * Runs requestFeedback inside NetworkUtils.execute and returns what that call yields.
     */
    suspend fun feedback(bean: RelaxFeedbackBean): RelaxResultData<String> {
        return NetworkUtils.execute {
            requestFeedback(bean)
        }
    }

    /**
     * The update config for [request]; only code 200 counts as success.
     */
    suspend fun fetchUpdate(request: RelaxUpdateRequest): RelaxResultData<RelaxUpdateBean> {
        return NetworkUtils.execute {
            val apiResult = RelaxApiClientBuilder(2).build().fetchUpdateInfo(request)
            if (apiResult.code == 200) {
                RelaxResultData.Success(apiResult.data)
            } else {
                // A non-200 reply becomes an ErrorMessage with the server's message, not an Error
                // wrapping an exception as in requestFeedback.
                RelaxResultData.ErrorMessage(apiResult.message)
            }
        }
    }

    private suspend fun requestFeedback(bean: RelaxFeedbackBean): RelaxResultData<String> {
        val apiServer = RelaxApiClientBuilder(2).build()
        val apiResult = apiServer.submitFeedback(bean)
        return if (apiResult.code == 200) {
            RelaxResultData.Success(apiResult.data)
        } else {
            // The IOException text is the fixed prefix followed directly by the server message.
            RelaxResultData.Error(IOException("Failed to get feedback" + apiResult.message))
        }
    }


    suspend fun getTranslation(accessToken: String, map: HashMap<String, RequestBody>, image: MultipartBody.Part): RelaxResultData<TranslationResponse> {
        val apiServer = RelaxApiClientBuilder(2).build()
        val apiResult = apiServer.translatePicture(accessToken, map, image)
        // Success here is code 0, not 200, and a code-0 reply whose data NullCheckUtils.isEmpty
        // reports as empty still yields an ErrorMessage.
        return if (apiResult.code == 0) {
            if (!NullCheckUtils.isEmpty(apiResult.data)) {
                RelaxResultData.Success(apiResult.data)
            } else {
                RelaxResultData.ErrorMessage("failed to translation")
            }
        } else {
            RelaxResultData.ErrorMessage(apiResult.message)
        }
    }
}
