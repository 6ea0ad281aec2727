package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.ext.runAction
import com.xt.powersave.relaxed.util.RelaxRxUtils

class RelaxBatteryEvent(val homeFragment: RelaxHomeFragmentNew) : RelaxRxUtils.OnEvent {

    override fun onEventClick() {
        homeFragment.requireActivity().runAction {
            // Request code 888 is shared with the cooling and optimize screens, so results cannot
            // tell them apart.
            homeFragment.startActivityForResult(Intent(homeFragment.requireActivity(), RelaxBatteryLifeWarnActivity::class.java),888)
        }
    }
}
