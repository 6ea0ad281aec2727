package com.xt.powersave.relaxed.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A lying battery: a rounded outline with a cap on the right, filled from the left to the level
 * set by [setProgress]. The fill turns red at 20% and below.
 */
class BatteryPower3View @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** The level shown, 0 to 100. */
    var progress = 0
        private set

    private val density = resources.displayMetrics.density
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.WHITE
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rect = RectF()

    /** Sets the level in percent (clamped to 0..100) and redraws. */
    fun setProgress(percent: Int) {
        progress = percent.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = outlinePaint.strokeWidth
        val capWidth = width / 12f
        val bodyRight = width - capWidth
        val radius = 4 * density
        // Body outline.
        rect.set(stroke / 2, stroke / 2, bodyRight - stroke / 2, height - stroke / 2)
        canvas.drawRoundRect(rect, radius, radius, outlinePaint)
        // Cap: a third of the height, centred.
        fillPaint.color = outlinePaint.color
        rect.set(bodyRight, height / 3f, width.toFloat(), height * 2 / 3f)
        canvas.drawRect(rect, fillPaint)
        // Level, inside the outline with a small gap.
        val gap = stroke * 2
        val inner = bodyRight - gap * 2
        fillPaint.color = if (progress <= 20) Color.parseColor("#FF5252") else Color.parseColor("#4CD964")
        rect.set(gap, gap, gap + inner * progress / 100f, height - gap)
        if (progress > 0) canvas.drawRoundRect(rect, radius / 2, radius / 2, fillPaint)
    }
}
