/*
 * Cycles the stored brightness level through 0 to 4 on each tap and, when the synchro preference
 * is set, applies it to the system brightness settings. The work runs inside the
 * requestWriteSettings callback and then the PhoneChecker.check callback, and the home icon's
 * image level then follows the new value.
 */
package com.xt.powersave.relaxed.ui.home

import android.provider.Settings
import android.widget.ImageView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.PowerPrefs

internal class BrightnessClickListener(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        fragment.requestWriteSettings {
            PhoneChecker.check(fragment.requireActivity()) {
                PowerPrefs.put("mode_type", 0)
                // Wraps past the top: a stored 4 becomes 0, which writes (0 + 1) * 64 - 1 = 63,
                // while a stored 2 becomes 3, which writes 255.
                val brightnessLevel = PowerPrefs.getInt("light_level").let { if (it >= 4) 0 else it + 1 }
                if (PowerPrefs.getBoolean("synchro")) {
                    // Level 4 switches to automatic brightness; levels 0..3 map to 63, 127, 191, 255
                    if (brightnessLevel==4){
                        Settings.System.putInt(fragment.requireActivity().contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                    }else{
                        Settings.System.putInt(fragment.requireActivity().contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                        Settings.System.putInt(fragment.requireActivity().contentResolver, Settings.System.SCREEN_BRIGHTNESS, (brightnessLevel + 1) * 64 - 1)
                    }
                }
                // Saved whether or not synchro is on, so the level still advances when system
                // settings are left untouched.
                PowerPrefs.put("light_level", brightnessLevel)
                fragment.requireView().findViewById<ImageView>(R.id.image_1).setImageLevel(brightnessLevel)
            }
        }
    }
}
