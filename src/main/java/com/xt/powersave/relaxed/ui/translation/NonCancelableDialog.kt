/*
 * Dialog fragment with default hooks: full screen width, no animation, no view setup and not
 * cancelable.
 */
package com.xt.powersave.relaxed.ui.translation

import android.os.Bundle
import android.view.View

open class NonCancelableDialog : BaseDialogFragment() {

    /**
     * Returning 0 makes onCreateView throw, so a subclass must override this with a real layout.
     */
    override fun getLayoutId(): Int {
        return 0
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun getAnimStyle(): Int {
        return 0
    }

    override fun getWidthRatio(): Float {
        return 1f
    }

    override fun initViews(view: View?, bundle: Bundle?) {
    }

    override fun isCancelable(): Boolean {
        return false;
    }
}
