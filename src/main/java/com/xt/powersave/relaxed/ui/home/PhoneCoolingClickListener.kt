/*
 * Opens the phone cooling screen when its home action fires, starting it from the fragment with
 * request code 888 inside the PhoneChecker.check callback so the result returns to the fragment.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.ui.phonecool.RelaxPhoneCoolingActivity
import com.xt.powersave.relaxed.util.ActionHost

internal class PhoneCoolingClickListener(private val fragment: BatteryHomeFragment2) : ActionHost.ActionCallback {
    override fun onAction() {
        PhoneChecker.check(fragment.requireActivity()) {
            fragment.startActivityForResult(
                Intent(fragment.requireActivity(), RelaxPhoneCoolingActivity::class.java),
                888
            )
        }
    }
}
