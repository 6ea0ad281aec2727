/*
 * Supplies defaults for BaseDialogFragment: no layout, not full screen, not cancelable, no
 * animation style and a full width ratio. Subclasses override getLayoutId and initViews. The
 * helpers that are not overrides, such as getGravity and getX, return fixed values.
 */
package com.xt.powersave.relaxed.ui.translation

import android.os.Bundle
import android.view.Gravity
import android.view.View

open class SafeCommonDialog : BaseDialogFragment() {
    override fun initViews(view: View?, savedInstanceState: Bundle?) {

    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun isCancelable(): Boolean {
        return false
    }

    fun dimAmountIsZero(): Boolean {
        return false
    }

    fun dismissDialog() {

    }

    fun hasTitle(): Boolean {
        return false
    }

    fun getX(): Int {
        return 0
    }

    fun getGravity(): Int {
        return Gravity.CENTER
    }

    override fun getAnimStyle(): Int {
        return 0
    }

    fun animOut(): Int {
        return 0
    }

    fun getY(): Int {
        return 0
    }

    override fun getWidthRatio(): Float {
        return 1.0f
    }
}
