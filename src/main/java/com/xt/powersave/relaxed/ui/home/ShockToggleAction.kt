/*
 * Toggles the stored "shock" flag from a home-screen action, resetting "mode_type" to 0 and
 * marking the image_2 icon selected to match the new value.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Context
import android.os.Vibrator
import android.widget.ImageView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.PowerPrefs

class ShockToggleAction(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            PowerPrefs.put("mode_type", 0)
            val shock: Boolean = PowerPrefs.getBoolean("shock")
            // Only when switching on (stored false) does the phone vibrate for 1500 ms, as
            // feedback before the flag flips to true.
            if (!shock) {
                val vibrator = fragment.requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(1500)
            }
            PowerPrefs.put("shock", !shock)
            val shockIcon = fragment.requireView().findViewById<ImageView>(R.id.image_2)
            shockIcon.isSelected = PowerPrefs.getBoolean("shock")
        }
    }
}
