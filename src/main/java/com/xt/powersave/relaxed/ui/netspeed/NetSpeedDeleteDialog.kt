/*
 * Shows a full-width confirmation whose only state is the optional listener; it is read when
 * confirm is tapped, so it can be set or replaced after the dialog is built.
 */
package com.xt.powersave.relaxed.ui.netspeed

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.xt.powersave.relaxed.R

/**
 * Asks before the speed-test history is cleared. Confirming runs the listener and closes the
 * dialog; cancelling only closes it.
 */
class NetSpeedDeleteDialog(context: Context) : Dialog(context, R.style.DialogTheme2) {

    /**
     * Null, the default, makes confirm just close the dialog.
     */
    private var listener: OnConfirmListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_net_speed_delete)
        // Runs after setContentView so the window spans the screen width and sizes its height to
        // the layout.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }

    fun interface OnConfirmListener {
        fun onConfirm()
    }
}
