/*
 * Shows a two-button tip dialog from the dialog_permission_tip_zm layout on top of
 * AnimatedBaseDialog. Both buttons dismiss the dialog. The setting button first calls sure() on
 * the listener given through setOnSelectButtonListener, if one is set. The cancel button never
 * calls the listener.
 */
package com.xt.powersave.relaxed.ui.translation

import android.animation.AnimatorSet
import android.content.Context
import android.view.View
import android.widget.TextView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.dialog.AnimatedBaseDialog

class PermissionsTipDialogSafe(context: Context) : AnimatedBaseDialog(context) {
    /**
     * Read at click time, so a listener set after the dialog is shown still receives sure().
     */
    var listener: OnSelectQuitListener? = null
    var tcontext: Context? = null
    override fun getLayoutId(): Int =
        R.layout.dialog_permission_tip_zm

    override fun setupViews() {
        findViewById<TextView>(R.id.bt_setting).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                // With no listener, a tap on the setting button only closes the dialog.
                if (listener != null) {
                    listener!!.sure()
                    dismiss()
                } else {
                    dismiss()
                }
            }
        })

        findViewById<TextView>(R.id.tv_cancle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                dismiss();
            }
        })
    }


    /**
     * The width scale and null enter/exit animations are handed to AnimatedBaseDialog.
     */
    override fun getWidthRatio(): Float {
        return 0.8f
    }
    override fun onCreateEnterAnimator(): AnimatorSet? {
        return null
    }

    override fun onCreateExitAnimator(): AnimatorSet? {
        return null
    }
    fun setOnSelectButtonListener(listener: OnSelectQuitListener?) {
        this.listener = listener
    }

    /**
     * Single callback, called before the dialog dismisses itself.
     */
    interface OnSelectQuitListener {
        fun sure()
    }

    init {
        tcontext = context
    }
}
