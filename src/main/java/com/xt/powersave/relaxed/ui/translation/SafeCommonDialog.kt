package com.xt.powersave.relaxed.ui.translation

import android.os.Bundle
import android.view.Gravity
import android.view.View

/**
 * Base defaults: not cancelable, centered with zero offsets, no animations, and width scale 1.0.
 * Subclasses must override getLayoutId, since 0 names no layout resource.
 */
open class SafeCommonDialog : BaseDialogFragment() {
    override fun viewCreated(view: View?, savedInstanceState: Bundle?) {

    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun isCancelable(): Boolean {
        return false
    }

    override fun dimAmountIsZero(): Boolean {
        return false
    }

    override fun dismissDialog() {

    }

    override fun hasTitle(): Boolean {
        return false
    }

    override fun getX(): Int {
        return 0
    }

    override fun getGravity(): Int {
        return Gravity.CENTER
    }

    override fun animIn(): Int {
        return 0
    }

    override fun animOut(): Int {
        return 0
    }

    override fun getY(): Int {
        return 0
    }

    override fun setWidthScale(): Float {
        return 1.0f
    }
}
