package com.xt.powersave.relaxed.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.xt.powersave.relaxed.R

/**
 * Announces a newer version: its number, what changed, and a button that opens [url] in the
 * browser to download it. A forced update ([mustUpdate] true) hides "later" and cannot be
 * dismissed by back or a tap outside.
 */
class UpdateDialog(
    private val activity: Activity,
    private val versionId: String?,
    private val body: String?,
    private val url: String?,
    private val mustUpdate: Boolean?
) : Dialog(activity, R.style.DialogTheme2) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zh_dialog_update)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // A forced update ignores back and taps outside.
        setCancelable(mustUpdate != true)
        setCanceledOnTouchOutside(mustUpdate != true)

        findViewById<TextView>(R.id.tv_version).text = "V$versionId"
        findViewById<TextView>(R.id.tv_content).text = body
        findViewById<TextView>(R.id.tv_later).visibility = if (mustUpdate == true) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tv_later).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_update).setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // A forced update stays on screen, so the app cannot be used without updating.
            if (mustUpdate != true) dismiss()
        }
    }
}
