package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import android.provider.Settings
import com.xt.powersave.relaxed.ext.runAction
import com.xt.powersave.relaxed.util.RelaxMmkvUtil
import com.xt.powersave.relaxed.util.RelaxRxUtils

class RelaxLocationEvent(val homeFragment: RelaxHomeFragmentNew) : RelaxRxUtils.OnEvent {

    override fun onEventClick() {
        homeFragment.requireActivity().runAction {
            RelaxMmkvUtil.set("mode_type", 0)
            val intent = Intent()
            intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            // Request code 1001 sets this return apart from the 888 used by the other tiles'
            // screens.
            homeFragment.startActivityForResult(intent, 1001)
        }
    }
}
