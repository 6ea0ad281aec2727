/*
 * Dialog fragment on SafeCommonDialog that shows the dialog_progress layout at 0.8 of the width
 * ratio. With the default type 0, it shows a progress bar, a current/max text and a close icon.
 * With type 1, it shows only the circular progress bar. updateProgress pushes values into the bar
 * and the text. It goes through requireView, so it may only be called while the fragment's view
 * exists.
 */
package com.xt.powersave.relaxed.ui.translation

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.xt.powersave.relaxed.R

class ProgressDialogKJ(
    var tcontext: Context,
    var type: Int = 0
) : SafeCommonDialog() {
    override fun getLayoutId(): Int {
        return R.layout.dialog_progress
    }

    override fun getWidthRatio(): Float {
        return 0.8f
    }

    override fun initViews(view: View?, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        // Type 1 hides the close icon as well, so this dialog has no close control of its own.
        if (type == 1){
            requireView().findViewById<ProgressBar>(R.id.progressBar_cirle).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.scan_progressbar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_current_progress).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
        }
    }



    /**
     * Sets max before progress, so the progress is clamped against the new max; for example,
     * updateProgress(3, 10) shows "3/10" and fills the bar to 30%.
     */
    fun updateProgress(currentProgress: Int, maxProgress: Int) {
        if (requireView().findViewById<ProgressBar>(R.id.scan_progressbar) != null) {
            requireView().findViewById<ProgressBar>(R.id.scan_progressbar).max = maxProgress
            requireView().findViewById<ProgressBar>(R.id.scan_progressbar).progress = currentProgress
            requireView().findViewById<TextView>(R.id.tv_current_progress).setText("$currentProgress/$maxProgress")
        }
    }

}
