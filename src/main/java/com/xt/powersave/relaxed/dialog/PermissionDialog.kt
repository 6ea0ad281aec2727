package com.xt.powersave.relaxed.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.xt.powersave.relaxed.R

/**
 * Explains why a permission is needed before the system asks for it. Confirm leads the caller to
 * the permission request, cancel records the refusal; either closes the dialog.
 */
class PermissionDialog(context: Context) : Dialog(context, R.style.DialogTheme2) {

    interface Listener {
        fun onConfirm()
        fun onCancel()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zh_dialog_permission)
        setCancelable(false)
        findViewById<TextView>(R.id.tv_permission_confirm).setOnClickListener {
            dismiss()
            listener?.onConfirm()
        }
        findViewById<TextView>(R.id.tv_permission_cancel).setOnClickListener {
            dismiss()
            listener?.onCancel()
        }
    }
}
