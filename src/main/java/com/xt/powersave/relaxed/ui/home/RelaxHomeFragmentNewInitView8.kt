package com.xt.powersave.relaxed.ui.home

import android.widget.ImageView

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.permission.PermissionHelper
import com.xt.powersave.relaxed.util.RelaxMmkvUtil
import com.xt.powersave.relaxed.util.RelaxRxUtils

/**
 * Flips synchro, which gates whether the other toggles change system settings.
 */
class RelaxHomeFragmentNewInitView8(private val fragment: RelaxHomeFragmentNew): RelaxRxUtils.OnEvent {
    override fun onEventClick() {
        PermissionHelper.requestPermission(fragment.requireActivity()) {
            RelaxMmkvUtil.set("mode_type", 0)
            // Every toggle also resets mode_type to 0.
            RelaxMmkvUtil.set("synchro", !RelaxMmkvUtil.getBoolean("synchro"))
            val threeImage = fragment.view!!.findViewById<ImageView>(R.id.image_3)
            threeImage.isSelected = RelaxMmkvUtil.getBoolean("synchro")
        }
    }
}
