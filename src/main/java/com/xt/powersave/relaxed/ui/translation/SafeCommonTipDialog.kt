/*
 * Shows a title, a message, and confirm and cancel buttons from the dialog_common_tip layout at
 * 0.8 of the width ratio, with no enter or exit animation. setupViews fills the views from the
 * constructor values: an empty title hides the title view, isShowCancle set to false hides the
 * cancel button, and a null mConfirm keeps the layout's own confirm label. Each button calls its
 * optional listener first and then dismisses.
 */
package com.xt.powersave.relaxed.ui.translation

import android.animation.AnimatorSet
import android.content.Context
import android.view.View
import android.widget.TextView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.dialog.AnimatedBaseDialog

class SafeCommonTipDialog(
    mcontext: Context,
    private var mTitle: String,
    private var mContent: String,
    private var isShowCancle: Boolean = true,
    private var mConfirm: String? = null
) : AnimatedBaseDialog(mcontext) {
    interface  OnClickListen{
        fun onClickConfrim()
    }
    interface OnCancleClickListen{
        fun onClickCancle()
    }
    /**
     * Both listeners are read at click time, so they can be set directly or through the setters at
     * any point before the tap.
     */
    var onClickListen: OnClickListen? = null
    var onClickCancleListen: OnCancleClickListen? = null
    override fun getLayoutId(): Int =
        R.layout.dialog_common_tip

    override fun setupViews() {
        findViewById<TextView>(R.id.tv_cancle).setOnClickListener {
            onClickCancleListen?.onClickCancle()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            onClickListen?.onClickConfrim()
            dismiss()
        }
        // isEmpty is checked, so a title of only spaces still shows.
        if (!mTitle.isEmpty()){
            findViewById<TextView>(R.id.tv_title).text = mTitle
        } else {
            findViewById<TextView>(R.id.tv_title).visibility = View.GONE
        }
        mContent?.let {
            findViewById<TextView>(R.id.tv_content).text = it
        }
        if (!isShowCancle){
            findViewById<TextView>(R.id.tv_cancle).visibility = View.GONE
        }
        mConfirm?.let {
            findViewById<TextView>(R.id.tv_confirm).text = it
        }
    }


    /**
     * Updates both the stored text and the view, so the content view must already be set before
     * this is called.
     */
    fun setContent(tip:String){
        mContent = tip
        findViewById<TextView>(R.id.tv_content).text = tip
    }

    /**
     * Visibility is left untouched, so a title view hidden because of an empty title stays hidden
     * after this call.
     */
    fun setTitle(title:String){
        mTitle = title
        findViewById<TextView>(R.id.tv_title).text = title
    }

    fun setConfirmListen(onClickListen: OnClickListen){
        this.onClickListen = onClickListen
    }

    fun setCancleListen(onClickListen: OnCancleClickListen){
        onClickCancleListen = onClickListen
    }

    override fun onCreateEnterAnimator(): AnimatorSet? {
        return null
    }

    override fun onCreateExitAnimator(): AnimatorSet? {
        return null
    }

    override fun getWidthRatio(): Float {
        return 0.8f
    }
}
