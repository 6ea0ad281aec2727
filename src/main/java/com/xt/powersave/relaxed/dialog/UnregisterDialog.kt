package com.xt.powersave.relaxed.dialog

import android.app.Activity

/**
 * Asks before revoking consent to the user agreement and privacy policy: the confirm dialog in
 * its third mode.
 */
class UnregisterDialog(activity: Activity) : ConfirmDialog(activity, 2) {

    fun interface Callback : ConfirmDialog.Callback
}
