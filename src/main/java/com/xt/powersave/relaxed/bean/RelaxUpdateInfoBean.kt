package com.xt.powersave.relaxed.bean

/**
 * The update info parsed from RelaxUpdateBean.configValue.
 */
data class RelaxUpdateInfoBean(
    val versionId: String?,
    val versionBody: String?,
    val downloadUrl: String?,
    val mustUpdate: Boolean?
)
