package com.xt.powersave.relaxed.repository

import com.xt.powersave.relaxed.bean.RelaxFeedbackBean
import com.xt.powersave.relaxed.bean.RelaxUpdateBean
import com.xt.powersave.relaxed.bean.RelaxUpdateRequest
import com.xt.powersave.relaxed.bean.base.RelaxResultData
import com.xt.powersave.relaxed.repository.datasource.RelaxRemoteDataSource

/**
 * The settings tab's backend calls.
 */
class SettingsRepository(private val dataSource: RelaxRemoteDataSource) {

    /** Submits [bean]; Success carries the server's data, failures come back as Error. */
    suspend fun feedback(bean: RelaxFeedbackBean): RelaxResultData<String> = dataSource.feedback(bean)

    /** The backend's update config for [request]. */
    suspend fun fetchUpdate(request: RelaxUpdateRequest): RelaxResultData<RelaxUpdateBean> = dataSource.fetchUpdate(request)
}
