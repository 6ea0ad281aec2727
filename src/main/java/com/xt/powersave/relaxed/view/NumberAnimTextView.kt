package com.xt.powersave.relaxed.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A text view that counts its number up (or down) from one value to another. The shown figure
 * keeps the decimal places of the longer of the two numbers, so "1.00" to "20.00" shows "7.35".
 * Text set from outside while the count runs stops the count.
 */
class NumberAnimTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var animator: ValueAnimator? = null
    private var counting = false

    /** Length of the count in ms; also applies to a count already running. */
    var duration: Long = 1000
        set(value) {
            field = value
            animator?.duration = value
        }

    /** Starts counting from [from] to [to], both decimal numbers as text. */
    fun setNumberRange(from: String, to: String) {
        val start = BigDecimal(from)
        val end = BigDecimal(to)
        val scale = maxOf(start.scale(), end.scale(), 0)
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = this@NumberAnimTextView.duration
            interpolator = LinearInterpolator()
            addUpdateListener {
                val value = start + (end - start) * BigDecimal(it.animatedFraction.toDouble())
                counting = true
                text = value.setScale(scale, RoundingMode.HALF_UP).toPlainString()
                counting = false
            }
            start()
        }
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // Called by the TextView constructor too, before this class's fields are set up.
        if (!counting && animator != null) {
            animator?.cancel()
            animator = null
        }
        super.setText(text, type)
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
