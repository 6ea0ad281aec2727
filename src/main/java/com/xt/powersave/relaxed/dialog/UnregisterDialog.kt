package com.xt.powersave.relaxed.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.xt.powersave.relaxed.R

/**
 * Asks before revoking consent to the user agreement and privacy policy. Confirming runs the
 * callback and closes the dialog; cancelling only closes it.
 */
class UnregisterDialog(activity: Activity) : Dialog(activity, R.style.DialogTheme2) {

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zh_dialog_confirm)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_title).text = "撤销协议"
        findViewById<TextView>(R.id.tv_content).text =
            "撤销同意《用户协议》和《隐私政策》后，将无法继续使用本应用，应用将退出。是否撤销？"
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            callback?.onClick()
            dismiss()
        }
    }

    fun interface Callback {
        fun onClick()
    }
}
