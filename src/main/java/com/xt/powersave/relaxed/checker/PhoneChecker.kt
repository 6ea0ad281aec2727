package com.xt.powersave.relaxed.checker

import android.app.Activity

/**
 * Runs a screen's next step only while the activity is still alive, so a delayed jump never
 * starts from a finished or destroyed screen.
 */
object PhoneChecker {

    @JvmStatic
    fun check(activity: Activity?, action: () -> Unit) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        action()
    }
}
