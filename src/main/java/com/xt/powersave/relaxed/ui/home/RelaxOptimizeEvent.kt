/*
 * Launches the battery optimization screen through two nested callbacks: the fragment's permission
 * step first, then PhoneChecker.check.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost

class RelaxOptimizeEvent(val homeFragment: RelaxHomeFragmentNew) : ActionHost.ActionCallback {

    override fun onAction() {
        // PhoneChecker.check, and so the launch, is reached only if checkAndRequestPermission
        // invokes this block.
        homeFragment.checkAndRequestPermission {
            PhoneChecker.check(homeFragment.requireActivity()) {
                homeFragment.startActivityForResult(
                    Intent(homeFragment.requireActivity(), RelaxOptimizeBatteryActivity::class.java),888
                )
            }
        }
    }
}
