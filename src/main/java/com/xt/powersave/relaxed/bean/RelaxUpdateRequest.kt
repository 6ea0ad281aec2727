package com.xt.powersave.relaxed.bean

/**
 * Asks the backend for the config entry [configKey] of this app source and channel.
 */
class RelaxUpdateRequest {
    var appSource: String? = null
    var channelName: String? = null
    var configKey: String? = null
}
