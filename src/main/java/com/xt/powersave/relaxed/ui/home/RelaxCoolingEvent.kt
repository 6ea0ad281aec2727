package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.ext.runAction
import com.xt.powersave.relaxed.ui.phonecool.RelaxPhoneCoolingActivity
import com.xt.powersave.relaxed.util.RelaxRxUtils

class RelaxCoolingEvent(val homeFragment: RelaxHomeFragmentNew) : RelaxRxUtils.OnEvent {

    override fun onEventClick() {
        homeFragment.requireActivity().runAction {
            // Uses the same 888 request code as the battery and optimize launches.
            homeFragment.startActivityForResult(
                Intent(homeFragment.requireActivity(), RelaxPhoneCoolingActivity::class.java),888
            )
        }
    }
}
