/*
 * Shows a permission tip with two buttons: the setting button notifies the listener and then
 * dismisses, while the cancel button only dismisses. Returning null from both animator hooks
 * leaves the dialog with no enter or exit animation, and it dims what is behind it by 0.8.
 */
package com.xt.powersave.relaxed.ui.translation

import android.animation.AnimatorSet
import android.content.Context
import android.widget.TextView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.dialog.AnimatedBaseDialog

class PermissionTipDialog(private var context: Context) : AnimatedBaseDialog(context) {

    /**
     * Optional; when null, the setting button still closes the dialog.
     */
    var listener: OnSettingClickListener? = null

    override fun onCreateEnterAnimator(): AnimatorSet? {
        return null
    }

    override fun onCreateExitAnimator(): AnimatorSet? {
        return null
    }

    override fun setupViews() {
        findViewById<TextView>(R.id.bt_setting).setOnClickListener {
            // The listener runs before dismiss, so it is called while the dialog is still showing.
            listener?.onSettingClick()
            dismiss()
        }

        findViewById<TextView>(R.id.tv_cancle).setOnClickListener {
            dismiss()
        }
    }

    override fun getLayoutId(): Int {
        // Reads the field declared at the bottom of the class.
        return layoutId
    }

    override fun getDimAmount(): Float {
        return 0.8f
    }

    interface OnSettingClickListener {
        fun onSettingClick()
    }

    private val layoutId = R.layout.dialog_permission_tip_zm
}
