/*
 * Flips the stored "bluetooth" flag inside the block passed to PhoneChecker.check. Only while the
 * stored "synchro" flag is true does it also switch the fragment's Bluetooth adapter toward the
 * new value. The image_4 tile then shows the stored flag as its selected state.
 */
package com.xt.powersave.relaxed.ui.home

import android.widget.ImageView

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ActionHost

class RelaxBluetoothEvent(private val fragment: RelaxHomeFragmentNew): ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            PowerPrefs.put("mode_type", 0)
            val enabled = PowerPrefs.getBoolean("bluetooth")
            if (PowerPrefs.getBoolean("synchro")) {
                try {
                    // The adapter is moved to the opposite of the old stored value, so it ends up
                    // matching the value written below.
                    if (!enabled) {
                        if (!fragment.bluetoothAdapter!!.isEnabled) {
                            fragment.bluetoothAdapter!!.enable()
                        }
                    } else {
                        if (fragment.bluetoothAdapter!!.isEnabled) {
                            fragment.bluetoothAdapter!!.disable()
                        }
                    }
                } catch (e: Exception) {
                    // a failed adapter toggle is ignored; the stored state is still flipped
                }
            }
            PowerPrefs.put("bluetooth", !enabled)
            val fourImage = fragment.view!!.findViewById<ImageView>(R.id.image_4)
            fourImage.isSelected = PowerPrefs.getBoolean("bluetooth")
        }
    }
}
