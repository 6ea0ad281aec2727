package com.xt.powersave.relaxed.bean

/**
 * A config entry from the backend: status 1 means enabled, configValue holds the update info as
 * a JSON string (RelaxUpdateInfoBean).
 */
data class RelaxUpdateBean(val status: Int?, val configValue: String?)
