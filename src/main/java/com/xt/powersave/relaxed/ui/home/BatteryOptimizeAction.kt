/*
 * Launches the battery optimization screen from the home fragment when invoked as a plain
 * function, with the launch placed inside the PhoneChecker.check callback.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import com.xt.powersave.relaxed.checker.PhoneChecker

internal class BatteryOptimizeAction(private val listener: HomeActionListener) : Function0<Unit> {
    override fun invoke() {
        startBatteryOptimize()
    }

    private fun startBatteryOptimize() {
        PhoneChecker.check(listener.fragment.requireActivity()) {
            // Started from the fragment rather than the activity, so the result for request code
            // 888 comes back to the fragment.
            listener.fragment.startActivityForResult(
                Intent(listener.fragment.requireActivity(), RelaxOptimizeBatteryActivity::class.java),
                888
            )
        }
    }
}
