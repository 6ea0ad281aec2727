/*
 * Supplies a translation screen with a fixed list of selectable languages and sends photo
 * translation requests through CameraRepository, exposing the outcomes as LiveData. loadLanguages
 * fills languages with name and code pairs. getTranslation sends the access token, the multipart
 * form fields and the image part, then publishes either the response in translationResult or a
 * true flag in translationFailed. Both methods run inside launchUI from the base view model, and
 * the network call itself is moved to the IO dispatcher.
 */
package com.xt.powersave.relaxed.vm

import androidx.lifecycle.MutableLiveData
import com.xt.powersave.relaxed.ui.translation.TranslationResponse
import com.xt.powersave.relaxed.bean.base.RelaxResultData
import com.xt.powersave.relaxed.repository.CameraRepository
import com.xt.powersave.relaxed.ui.translation.TranslationBean
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody

class RelaxTranslationViewModel(private val cameraRepository: CameraRepository) : RelaxBaseViewModel() {

    var languages = MutableLiveData<List<TranslationBean>>()

    /**
     * Only ever posted as true in this class and never reset here, so it signals that a failure
     * happened, not the current state.
     */
    val translationFailed = MutableLiveData<Boolean>()

    /**
     * Keeps the last successful response, because a later failure posts only to translationFailed
     * and leaves this value in place.
     */
    val translationResult = MutableLiveData<TranslationResponse>()

    fun loadLanguages() = launchUI {
        languages = MutableLiveData()
        // Each entry pairs a display name with a language code, and the list is published in
        // exactly this order.
        val mutableList = mutableListOf<TranslationBean>()
        mutableList.add(TranslationBean("", ""))
        mutableList.add(TranslationBean("自动检测", "auto"))
        mutableList.add(TranslationBean("英语", "en"))
        mutableList.add(TranslationBean("中文", "zh"))
        mutableList.add(TranslationBean("日语", "jp"))
        mutableList.add(TranslationBean("韩语", "kor"))
        mutableList.add(TranslationBean("葡萄牙语", "pt"))
        mutableList.add(TranslationBean("法语", "fra"))
        mutableList.add(TranslationBean("德语", "de"))
        mutableList.add(TranslationBean("意大利语", "it"))
        mutableList.add(TranslationBean("西班牙", "spa"))
        mutableList.add(TranslationBean("俄语", "ru"))
        mutableList.add(TranslationBean("荷兰语", "nl"))
        mutableList.add(TranslationBean("马来语", "may"))
        mutableList.add(TranslationBean("瑞典语", "swe"))
        mutableList.add(TranslationBean("印尼语", "id"))
        mutableList.add(TranslationBean("波兰语", "pl"))
        mutableList.add(TranslationBean("罗马尼亚语", "rom"))
        mutableList.add(TranslationBean("土耳其语", "tr"))
        mutableList.add(TranslationBean("希腊语", "el"))
        mutableList.add(TranslationBean("匈牙利语", "hu"))
        mutableList.add(TranslationBean("", ""))
        languages.postValue(mutableList)
    }

    fun getTranslation(access_token: String,mRequstBody:HashMap<String, RequestBody>,request_img_part: MultipartBody.Part) = launchUI {
        // The RelaxResultData from the IO call is matched here: Success posts its data,
        // ErrorMessage sets the failure flag, and any other variant changes neither LiveData
        // field.
        when (val result =
            withContext(Dispatchers.IO) {
                // A failed call (no connection, timeout, HTTP error) counts as a failed translation
                // instead of escaping the coroutine and ending the app.
                try { cameraRepository.getTranslation(access_token,mRequstBody,request_img_part) } catch (e: Exception) { RelaxResultData.ErrorMessage(e.toString()) }
            }) {

            is RelaxResultData.Success -> {
                translationResult.postValue(result.data)
            }

            is RelaxResultData.ErrorMessage -> {
                translationFailed.postValue(true)
            }

            else -> {}
        }
    }
}
