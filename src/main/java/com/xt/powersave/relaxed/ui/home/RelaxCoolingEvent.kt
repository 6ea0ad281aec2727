/*
 * Launches the phone cooling screen for a result, but only from the block handed to
 * PhoneChecker.check.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.ui.phonecool.RelaxPhoneCoolingActivity
import com.xt.powersave.relaxed.util.ActionHost

class RelaxCoolingEvent(val homeFragment: RelaxHomeFragmentNew) : ActionHost.ActionCallback {

    override fun onAction() {
        PhoneChecker.check(homeFragment.requireActivity()) {
            // Request code 888 is shared with the battery and optimize launches, so these results
            // cannot be told apart by code.
            homeFragment.startActivityForResult(
                Intent(homeFragment.requireActivity(), RelaxPhoneCoolingActivity::class.java),888
            )
        }
    }
}
