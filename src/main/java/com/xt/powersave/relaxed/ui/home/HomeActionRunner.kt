package com.xt.powersave.relaxed.ui.home

import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost

class HomeActionRunner(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun run() {
        PhoneChecker.check(fragment.requireActivity()) {
            // Throws NullPointerException if getHomeFragment() returns null once the check runs
            // this block.
            fragment.getHomeFragment()!!.runHomeAction()
        }
    }
}
