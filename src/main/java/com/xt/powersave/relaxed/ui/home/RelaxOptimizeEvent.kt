package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.ext.runAction
import com.xt.powersave.relaxed.util.RelaxRxUtils

class RelaxOptimizeEvent(val homeFragment: RelaxHomeFragmentNew) : RelaxRxUtils.OnEvent {

    override fun onEventClick() {
        // Unlike the battery and cooling tiles, this launch runs only inside the
        // checkAndRequestPermission callback.
        homeFragment.checkAndRequestPermission {
            homeFragment.requireActivity().runAction {
                homeFragment.startActivityForResult(
                    Intent(homeFragment.requireActivity(), RelaxOptimizeBatteryActivity::class.java),888
                )
            }
        }
    }
}
