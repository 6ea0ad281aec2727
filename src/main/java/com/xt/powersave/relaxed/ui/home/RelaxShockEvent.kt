/*
 * Flips the stored "shock" flag inside PhoneChecker.check's block and vibrates for 1.5 seconds
 * only when turning it on. It then shows the new flag as image_2's selected state.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Context
import android.os.Vibrator
import android.widget.ImageView

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ActionHost

class RelaxShockEvent(private val fragment: RelaxHomeFragmentNew): ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            PowerPrefs.put("mode_type", 0)
            val enabled = PowerPrefs.getBoolean("shock")
            // The old value is false here, so the vibration marks switching on; switching off
            // stays silent.
            if (!enabled) {
                val vibrator = fragment.requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(1500L)
            }
            PowerPrefs.put("shock", !enabled)
            val twoImage = fragment.view!!.findViewById<ImageView>(R.id.image_2)
            twoImage.isSelected = PowerPrefs.getBoolean("shock")
        }
    }
}
