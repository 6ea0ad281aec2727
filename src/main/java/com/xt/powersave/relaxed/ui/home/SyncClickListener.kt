/*
 * Flips the synchro preference on each tap, then marks the home icon selected to match. The
 * brightness and rotation listeners read this flag to decide whether they write system settings.
 */
package com.xt.powersave.relaxed.ui.home

import android.widget.ImageView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.PowerPrefs

internal class SyncClickListener(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            PowerPrefs.put("mode_type", 0)
            PowerPrefs.put("synchro", !PowerPrefs.getBoolean("synchro"))
            fragment.requireView().findViewById<ImageView>(R.id.image_3).isSelected = PowerPrefs.getBoolean("synchro")
        }
    }
}
