package com.xt.powersave.relaxed.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.bean.RelaxUpdateBean
import com.xt.powersave.relaxed.bean.RelaxUpdateRequest
import com.xt.powersave.relaxed.bean.base.RelaxResultData
import com.xt.powersave.relaxed.repository.SettingsRepository
import com.xt.powersave.relaxed.util.ChannelUtils
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel

/**
 * The battery home's view model: asks the backend for the update config once, when the home
 * creates it, and hands the answer to the home's observer, which decides on the update dialog.
 * A failed request leaves [updateResult] empty.
 */
class RelaxMainViewModel(private val settingsRepository: SettingsRepository) : RelaxBaseViewModel() {

    private val updateData = MutableLiveData<RelaxUpdateBean>()

    init {
        checkUpdate()
    }

    fun updateResult(): LiveData<RelaxUpdateBean> = updateData

    private fun checkUpdate() = launchUI {
        val request = RelaxUpdateRequest().apply {
            appSource = "qssdgj"
            channelName = ChannelUtils.getChannel(RelaxMyApplication.appContext())
            configKey = "version_message_info"
        }
        val result = settingsRepository.fetchUpdate(request)
        if (result is RelaxResultData.Success) {
            updateData.value = result.data
        }
    }
}
