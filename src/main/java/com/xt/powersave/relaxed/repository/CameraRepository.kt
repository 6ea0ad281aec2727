package com.xt.powersave.relaxed.repository

import com.xt.powersave.relaxed.bean.base.RelaxResultData
import com.xt.powersave.relaxed.repository.datasource.RelaxRemoteDataSource
import com.xt.powersave.relaxed.ui.translation.TranslationResponse
import java.util.HashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The picture translation of a camera shot or album picture.
 */
class CameraRepository(private val dataSource: RelaxRemoteDataSource) {

    /** Sends the picture [image] with the language [map] under the Baidu [accessToken]. */
    suspend fun getTranslation(accessToken: String, map: HashMap<String, RequestBody>, image: MultipartBody.Part): RelaxResultData<TranslationResponse> =
        dataSource.getTranslation(accessToken, map, image)
}
