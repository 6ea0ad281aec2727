/*
 * Steps a stored brightness level through 0 to 4 each time the action fires, once both the
 * fragment's permission check and PhoneChecker.check run their blocks. While "synchro" is true the
 * level is also written to the system settings, and image_1 shows it through its drawable level.
 */
package com.xt.powersave.relaxed.ui.home

import android.provider.Settings
import android.widget.ImageView

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ActionHost

class RelaxBrightnessEvent(private val fragment: RelaxHomeFragmentNew): ActionHost.ActionCallback {
    override fun onAction() {
        fragment.checkAndRequestPermission {
            PhoneChecker.check(fragment.requireActivity()) {
                PowerPrefs.put("mode_type", 0)
                val lightLevel = PowerPrefs.getInt("light_level")
                // The level wraps past the top: 4 or above returns to 0, so 3 goes to 4 and 4 goes
                // to 0.
                val level = if (lightLevel >= 4) 0 else lightLevel + 1
                if (PowerPrefs.getBoolean("synchro")) {
                    // Level 4 selects automatic brightness rather than a fixed value.
                    if (level == 4) {
                        Settings.System.putInt(
                            fragment.requireActivity().contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                        )
                    } else {
                        Settings.System.putInt(
                            fragment.requireActivity().contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                        )
                        // Levels 0 to 3 map to 63, 127, 191 and 255; for example, level 2 gives
                        // (2+1)*64-1 = 191.
                        Settings.System.putInt(
                            fragment.requireActivity().contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS,
                            ((level + 1) * 64 - 1))
                    }
                }
                PowerPrefs.put("light_level", level)
                val light = fragment.view!!.findViewById<ImageView>(R.id.image_1)
                light.setImageLevel(level)
            }
        }
    }
}
