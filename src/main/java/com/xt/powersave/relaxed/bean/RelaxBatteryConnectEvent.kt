package com.xt.powersave.relaxed.bean

/**
 * The charger state from the battery broadcast: true while a power source is plugged in.
 */
data class RelaxBatteryConnectEvent(val isConnected: Boolean)
