package com.xt.powersave.relaxed.ui.home

import com.xt.powersave.relaxed.ext.runAction
import com.xt.powersave.relaxed.util.RelaxRxUtils

class RelaxToModeEvent(val homeFragment: RelaxHomeFragmentNew) : RelaxRxUtils.OnEvent {

    override fun onEventClick() {
        homeFragment.requireActivity().runAction {
            // Only forwards to toMode on getFragment(); nothing is stored here.
            homeFragment.getFragment().toMode()
        }
    }
}
