package com.xt.powersave.relaxed.ui.home

import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost

class HomeActionRunner(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            // The mode shortcut turns the home page to its modes tab.
            fragment.homeFragment.showModeTab()
        }
    }
}
