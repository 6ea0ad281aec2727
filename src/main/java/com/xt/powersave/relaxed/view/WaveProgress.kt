package com.xt.powersave.relaxed.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.sin

/**
 * A round gauge filled with a wave up to value / maxValue of its height.
 */
class WaveProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var value = 0f
    private var maxValue = 100f

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.parseColor("#4CAF50")
    }
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#8066BB6A")
    }
    private val wavePath = Path()
    private val clipPath = Path()

    /** Sets the current value, kept within 0..maxValue, and redraws. */
    fun setValue(value: Float) {
        this.value = value.coerceIn(0f, maxValue)
        invalidate()
    }

    /** Sets the value of a full gauge and redraws. */
    fun setMaxValue(maxValue: Float) {
        this.maxValue = maxValue
        this.value = value.coerceIn(0f, maxValue)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f - circlePaint.strokeWidth
        if (radius <= 0) return
        val ratio = if (maxValue > 0) value / maxValue else 0f
        val top = cy + radius - 2 * radius * ratio
        val amplitude = radius / 12
        wavePath.reset()
        wavePath.moveTo(cx - radius, cy + radius)
        var x = cx - radius
        while (x <= cx + radius) {
            wavePath.lineTo(x, top + amplitude * sin((x - cx) / radius * Math.PI * 2).toFloat())
            x += 4f
        }
        wavePath.lineTo(cx + radius, cy + radius)
        wavePath.close()
        clipPath.reset()
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clipPath)
        canvas.drawPath(wavePath, wavePaint)
        canvas.restore()
        canvas.drawCircle(cx, cy, radius, circlePaint)
    }
}
