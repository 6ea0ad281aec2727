package com.xt.powersave.relaxed.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.xt.powersave.relaxed.R

/**
 * The two confirmations of deleting the account: [mode] 0 asks first, mode 1 asks once more;
 * mode 2 asks before revoking consent ([UnregisterDialog]).
 * Confirming runs the callback and closes the dialog; cancelling only closes it.
 */
open class ConfirmDialog(context: Context, private val mode: Int) : Dialog(context, R.style.DialogTheme2) {

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zh_dialog_confirm)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_title).text = when (mode) {
            0 -> "注销账户"
            1 -> "再次确认"
            else -> "撤销协议"
        }
        findViewById<TextView>(R.id.tv_content).text = when (mode) {
            0 -> "注销账户后，您在本应用中的数据将被清除且无法恢复，是否继续？"
            1 -> "确定要注销账户吗？注销后将退出应用。"
            else -> "撤销同意《用户协议》和《隐私政策》后，将无法继续使用本应用，应用将退出。是否撤销？"
        }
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
