/*
 * Flips the stored "synchro" flag inside PhoneChecker.check's block and shows it on image_3. The
 * bluetooth and brightness actions read this flag to decide whether to change real device
 * settings.
 */
package com.xt.powersave.relaxed.ui.home

import android.widget.ImageView

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ActionHost

class RelaxSyncEvent(private val fragment: RelaxHomeFragmentNew): ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            PowerPrefs.put("mode_type", 0)
            PowerPrefs.put("synchro", !PowerPrefs.getBoolean("synchro"))
            val threeImage = fragment.view!!.findViewById<ImageView>(R.id.image_3)
            threeImage.isSelected = PowerPrefs.getBoolean("synchro")
        }
    }
}
