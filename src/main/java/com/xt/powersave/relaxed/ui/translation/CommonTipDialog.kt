/*
 * Tip dialog at 80% width with an optional title, content text, and confirm and cancel buttons,
 * and no enter or exit animators. Constructor values are stored in fields and applied in
 * setupViews, while setTitle and setContent write straight to the views.
 */
package com.xt.powersave.relaxed.ui.translation

import android.animation.AnimatorSet
import android.content.Context
import android.view.View
import android.widget.TextView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.dialog.AnimatedBaseDialog

/**
 * When showCancel is false the cancel button is hidden; a null confirmText keeps the layout's own
 * label.
 */
class CommonTipDialog(mcontext: Context, title: String, content: String, private var showCancel: Boolean = true, confirmText: String? = null) :
    AnimatedBaseDialog(mcontext) {
    private var confirmListener: TipConfirmListener? = null;
    private var cancelListener: TipCancelListener? = null;

    private var title: String? = null
    private var content: String? = null;
    private var confirmText: String? = null;

    fun getConfirmListener() = confirmListener;
    fun getCancelListener() = cancelListener;

    init {
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
    }

    override fun getLayoutId() = R.layout.dialog_common_tip

    override fun setupViews() {
        // Each button calls its listener, if one is set, before dismissing, so the callback runs
        // while the dialog is still showing.
        findViewById<TextView>(R.id.tv_cancle).setOnClickListener {
            cancelListener?.onCancel()
            dismiss();
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            confirmListener?.onConfirm()
            dismiss();
        }

        // A null or empty title hides the title view entirely.
        if (title.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_title).visibility = View.GONE;
        } else {
            findViewById<TextView>(R.id.tv_title).text = title;
        }

        // A null content leaves the layout's own text in place.
        content?.let {
            findViewById<TextView>(R.id.tv_content).text = it;
        }

        if (!showCancel) {
            findViewById<TextView>(R.id.tv_cancle).visibility = View.GONE;
        }

        if (confirmText != null) {
            findViewById<TextView>(R.id.tv_confirm).text = confirmText
        }
    }

    override fun getWidthRatio() = 0.8f

    fun setContent(tip: String) {
        content = tip;
        findViewById<TextView>(R.id.tv_content).text = tip;
    }

    fun setTitle(title: String) {
        this.title = title
        findViewById<TextView>(R.id.tv_title).text = title
    }

    fun setConfirmListener(onClickListen: TipConfirmListener) {
        this.confirmListener = onClickListen;
    }

    /**
     * Returning null supplies no AnimatorSet for entering or exiting.
     */
    override fun onCreateEnterAnimator(): AnimatorSet? {
        return null
    }

    override fun onCreateExitAnimator(): AnimatorSet? {
        return null
    }

    interface TipConfirmListener {
        fun onConfirm();
    }

    interface TipCancelListener {
        fun onCancel();
    }
}
