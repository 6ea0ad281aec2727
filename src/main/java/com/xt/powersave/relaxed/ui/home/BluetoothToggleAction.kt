/*
 * Runs a home-screen Bluetooth toggle: it resets "mode_type" to 0, flips the stored "bluetooth"
 * flag and marks the image_4 icon selected to match.
 */
package com.xt.powersave.relaxed.ui.home

import android.widget.ImageView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.PowerPrefs

class BluetoothToggleAction(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            PowerPrefs.put("mode_type", 0)
            val bluetooth: Boolean = PowerPrefs.getBoolean("bluetooth")
            // With synchro on, the adapter follows the flag's new value: a stored false enables it
            // and a stored true disables it; any exception, including a null adapter, is
            // swallowed, so the flag still flips.
            if (PowerPrefs.getBoolean("synchro")) {
                try {
                    if (!bluetooth) {
                        if (!fragment.bluetoothAdapter!!.isEnabled) {
                            fragment.bluetoothAdapter!!.enable()
                        }
                    } else {
                        if (fragment.bluetoothAdapter!!.isEnabled) {
                            fragment.bluetoothAdapter!!.disable()
                        }
                    }
                } catch (_: Exception) {
                }
            }
            PowerPrefs.put("bluetooth", !bluetooth)
            val bluetoothIcon = fragment.requireView().findViewById<ImageView>(R.id.image_4)
            // Reading the flag back keeps the icon in step with what was stored; for example,
            // false becomes true and the icon turns selected.
            bluetoothIcon.isSelected = PowerPrefs.getBoolean("bluetooth")
        }
    }
}
