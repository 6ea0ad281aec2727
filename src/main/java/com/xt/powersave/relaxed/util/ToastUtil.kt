package com.xt.powersave.relaxed.util

import android.widget.Toast
import com.xt.powersave.relaxed.app.RelaxMyApplication

object ToastUtil {

    @JvmStatic
    fun show(msg: String?) {
        if (msg.isNullOrEmpty()) return
        Toast.makeText(RelaxMyApplication.appContext(), msg, Toast.LENGTH_SHORT).show()
    }
}
