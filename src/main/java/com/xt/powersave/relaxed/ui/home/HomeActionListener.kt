/*
 * Passes a BatteryOptimizeAction built from this listener to the home fragment's
 * requestWriteSettings when the bound action fires.
 */
package com.xt.powersave.relaxed.ui.home

import com.xt.powersave.relaxed.util.ActionHost

/**
 * 将绑定的操作转交给首页处理
 */
class HomeActionListener(val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {

    override fun onAction() {
        fragment.requestWriteSettings(BatteryOptimizeAction(this))
    }


}
