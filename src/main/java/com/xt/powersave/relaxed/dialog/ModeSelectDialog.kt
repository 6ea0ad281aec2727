package com.xt.powersave.relaxed.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.xt.powersave.relaxed.R

/**
 * Shows what a preset power [mode] (2 smart, 3 super, 4 extreme saving) changes and asks before
 * switching to it. Switching reports the mode to the listener and closes the dialog; cancelling
 * only closes it.
 */
class ModeSelectDialog(activity: Activity, private val mode: Int) : Dialog(activity, R.style.DialogTheme2) {

    fun interface Listener {
        fun onModeSelected(mode: Int)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zh_dialog_mode_select)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_title).text = when (mode) {
            2 -> "智能省电模式"
            3 -> "超级省电模式"
            else -> "极致省电模式"
        }
        findViewById<TextView>(R.id.tv_content).text = when (mode) {
            2 -> "亮度：自动\n振动：开启\n同步：关闭\n蓝牙：关闭\n自动旋转：关闭\n定位：关闭"
            3 -> "亮度：自动\n振动：关闭\n同步：关闭\n蓝牙：关闭\n自动旋转：关闭\n定位：关闭"
            else -> "亮度：最低\n振动：关闭\n同步：关闭\n蓝牙：关闭\n自动旋转：关闭\n定位：关闭"
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            listener?.onModeSelected(mode)
            dismiss()
        }
    }
}
