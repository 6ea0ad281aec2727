package com.xt.powersave.relaxed.bean

/**
 * One agreement page from the backend: protocolType 1 privacy, 2 user agreement, 7 SDK list,
 * 8 collected-information list.
 */
data class RelaxAgreementConfig(val protocolType: Int?, val protocolUrl: String?)
