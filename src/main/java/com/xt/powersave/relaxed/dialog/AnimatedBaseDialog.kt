package com.xt.powersave.relaxed.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.xt.powersave.relaxed.R

/**
 * A centred dialog built from [getLayoutId]: its width is [getWidthRatio] of the screen, the
 * backdrop is dimmed by [getDimAmount], and the content runs the enter animator when shown and
 * the exit animator before it is dismissed (none when they return null).
 */
abstract class AnimatedBaseDialog(context: Context) : Dialog(context, R.style.DialogTheme2) {

    private var exiting = false

    /** The layout of the dialog's content. */
    abstract fun getLayoutId(): Int

    /** Finds the views of the layout and binds their clicks; runs once the layout is set. */
    abstract fun setupViews()

    /** The animator run on the content when the dialog shows, or null for none. */
    abstract fun onCreateEnterAnimator(): AnimatorSet?

    /** The animator run on the content before the dialog closes, or null for none. */
    abstract fun onCreateExitAnimator(): AnimatorSet?

    /** The dialog's width as a share of the screen width. */
    open fun getWidthRatio(): Float = 0.8f

    /** How dark the backdrop behind the dialog is, from 0 to 1. */
    open fun getDimAmount(): Float = 0.5f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        window?.let {
            val attributes = it.attributes
            attributes.width = (context.resources.displayMetrics.widthPixels * getWidthRatio()).toInt()
            attributes.dimAmount = getDimAmount()
            it.attributes = attributes
        }
        setupViews()
    }

    override fun onStart() {
        super.onStart()
        exiting = false
        onCreateEnterAnimator()?.let {
            it.setTarget(findViewById<View>(android.R.id.content))
            it.start()
        }
    }

    override fun dismiss() {
        val animator = if (exiting) null else onCreateExitAnimator()
        if (animator == null) {
            super.dismiss()
            return
        }
        exiting = true
        animator.setTarget(findViewById<View>(android.R.id.content))
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super@AnimatedBaseDialog.dismiss()
            }
        })
        animator.start()
    }
}
