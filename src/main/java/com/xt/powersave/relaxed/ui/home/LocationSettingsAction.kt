/*
 * Home-screen action that resets "mode_type" to 0 and opens the system location source settings
 * screen for a result under request code 1001.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import android.provider.Settings
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.PowerPrefs

class LocationSettingsAction(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            PowerPrefs.put("mode_type", 0)
            val intent = Intent()
            intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            fragment.startActivityForResult(intent, 1001)
        }
    }
}
