package com.xt.powersave.relaxed.ui.home

import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost

class RelaxToModeEvent(val homeFragment: RelaxHomeFragmentNew) : ActionHost.ActionCallback {

    override fun onAction() {
        PhoneChecker.check(homeFragment.requireActivity()) {
            // Only switches the home pager to the modes tab; nothing is stored here.
            homeFragment.fragment.showModeTab()
        }
    }
}
