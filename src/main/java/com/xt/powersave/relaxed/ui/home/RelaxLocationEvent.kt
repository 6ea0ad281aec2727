/*
 * Sends the user to the system location settings from inside PhoneChecker.check's callback, first
 * storing 0 under mode_type.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import android.provider.Settings
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ActionHost

class RelaxLocationEvent(val homeFragment: RelaxHomeFragmentNew) : ActionHost.ActionCallback {

    override fun onAction() {
        PhoneChecker.check(homeFragment.requireActivity()) {
            PowerPrefs.put("mode_type", 0)
            val intent = Intent()
            intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            // Request code 1001 keeps this result apart from the 888 used by the other home
            // launches.
            homeFragment.startActivityForResult(intent, 1001)
        }
    }
}
