package com.xt.powersave.relaxed.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.xt.powersave.relaxed.bean.RelaxFeedbackBean
import com.xt.powersave.relaxed.bean.base.RelaxResultData
import com.xt.powersave.relaxed.repository.SettingsRepository
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel

/**
 * Sends the feedback screen's entry to the backend; [getSubmitResult] carries the message to
 * show afterwards: the server's reply on success, a failure notice otherwise.
 */
class RelaxFeedbackViewModel(private val settingsRepository: SettingsRepository) : RelaxBaseViewModel() {

    private val submitResult = MutableLiveData<String>()

    fun getSubmitResult(): LiveData<String> = submitResult

    fun submitFeedback(bean: RelaxFeedbackBean) = launchUI {
        submitResult.value = when (val result = settingsRepository.feedback(bean)) {
            is RelaxResultData.Success -> result.data
            is RelaxResultData.ErrorMessage -> result.message
            is RelaxResultData.Error -> "提交失败，请稍后重试"
        }
    }
}
