/*
 * Toggles the stored screen_rotation flag on each tap and, when synchro is set, copies the new
 * state into the system auto-rotate setting. The work runs inside the requestWriteSettings and
 * PhoneChecker.check callbacks, and the home icon's selected state follows the flag.
 */
package com.xt.powersave.relaxed.ui.home

import android.provider.Settings
import android.widget.ImageView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.PowerPrefs

internal class RotationClickListener(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        fragment.requestWriteSettings {
            PhoneChecker.check(fragment.requireActivity()) {
                PowerPrefs.put("mode_type", 0)
                val screenRotation = PowerPrefs.getBoolean("screen_rotation")
                if (PowerPrefs.getBoolean("synchro")) {
                    // Branches on the old value: a stored false writes 1 (auto-rotate on), which
                    // matches the true saved below.
                    if (!screenRotation) {
                        Settings.System.putInt(fragment.requireContext().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
                    } else {
                        Settings.System.putInt(fragment.requireContext().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                    }
                }
                PowerPrefs.put("screen_rotation", !screenRotation)
                // Read back from prefs after the put, so the icon shows exactly what was saved.
                fragment.requireView().findViewById<ImageView>(R.id.image_5).isSelected = PowerPrefs.getBoolean("screen_rotation")
            }
        }
    }
}
