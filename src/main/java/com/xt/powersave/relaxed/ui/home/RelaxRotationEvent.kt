/*
 * Toggles the stored screen_rotation flag behind the home fragment's rotation icon. When the
 * synchro flag is set, it also writes the new state into the system auto-rotate setting. The work
 * runs inside the permission callback and then PhoneChecker.check, as in the optimize action.
 */
package com.xt.powersave.relaxed.ui.home

import android.provider.Settings
import android.widget.ImageView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ActionHost

class RelaxRotationEvent(val homeFragment: RelaxHomeFragmentNew) : ActionHost.ActionCallback {

    override fun onAction() {
        homeFragment.checkAndRequestPermission {
            PhoneChecker.check(homeFragment.requireActivity()) {
                PowerPrefs.put("mode_type", 0)
                // Holds the state before the toggle, and the system value written below is its
                // inverse. For example, rotate false writes 1, then the flag becomes true.
                val rotate = PowerPrefs.getBoolean("screen_rotation")
                // When syncing is on, apply the toggled state to the system auto-rotate setting
                if (PowerPrefs.getBoolean("synchro")) {
                    if (rotate) {
                        Settings.System.putInt(
                            homeFragment.requireContext().contentResolver,
                            Settings.System.ACCELEROMETER_ROTATION, 0
                        )
                    } else {
                        Settings.System.putInt(
                            homeFragment.requireContext().contentResolver,
                            Settings.System.ACCELEROMETER_ROTATION, 1
                        )
                    }

                }
                PowerPrefs.put("screen_rotation", !rotate);
                val imageView5 = homeFragment.view!!.findViewById<ImageView>(R.id.image_5)
                // Reads the flag back so the icon's selected state matches what was stored.
                imageView5.isSelected = PowerPrefs.getBoolean("screen_rotation")
            }
        }
    }
}
