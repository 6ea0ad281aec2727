/*
 * Home-screen action callback that, inside the block PhoneChecker.check runs, opens
 * RelaxBatteryLifeWarnActivity for a result under request code 888, which the fragment's
 * onActivityResult receives.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost

class BatteryWarnAction(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            fragment.startActivityForResult(
                Intent(fragment.requireActivity(), RelaxBatteryLifeWarnActivity::class.java), 888
            )
        }
    }
}
