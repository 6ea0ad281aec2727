/*
 * Opens the battery life warning screen from the home fragment with request code 888, launched
 * from inside the callback given to PhoneChecker.check.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost

class RelaxBatteryEvent(val homeFragment: RelaxHomeFragmentNew) : ActionHost.ActionCallback {

    override fun onAction() {
        PhoneChecker.check(homeFragment.requireActivity()) {
            homeFragment.startActivityForResult(Intent(homeFragment.requireActivity(), RelaxBatteryLifeWarnActivity::class.java),888)
        }
    }
}
