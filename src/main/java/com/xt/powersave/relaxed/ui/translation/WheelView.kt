package com.xt.powersave.relaxed.ui.translation

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A vertical picker showing three rows of languages; the middle row is the selection. The list
 * passed to [setItems] carries a blank entry at each end, so every real entry can reach the
 * middle row, and the index reported to [OnWheelViewListener.onSelected] is the index in that
 * list. When scrolling stops the wheel snaps to the nearest row.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScrollView(context, attrs) {

    private val rows = LinearLayout(context)
    private val itemHeight = (40 * resources.displayMetrics.density).toInt()
    private var items: List<TranslationBean> = emptyList()
    private var selectedIndex = OFFSET
    private var listener: OnWheelViewListener? = null
    private val settleTask = Runnable { settle() }

    init {
        rows.orientation = LinearLayout.VERTICAL
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(rows)
    }

    /** Shows [list], one row per entry with its display name, the second entry in the middle. */
    fun setItems(list: List<TranslationBean>) {
        items = ArrayList(list)
        rows.removeAllViews()
        for (item in items) {
            val row = TextView(context)
            row.text = item.content
            row.gravity = Gravity.CENTER
            row.textSize = 16f
            rows.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight))
        }
        layoutParams?.let {
            it.height = itemHeight * (OFFSET * 2 + 1)
            layoutParams = it
        }
        selectedIndex = OFFSET
        scrollTo(0, 0)
        paintRows()
    }

    fun setOnWheelViewListener(listener: OnWheelViewListener) {
        this.listener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Settles once the position has stopped changing for a moment (after a drag or a fling).
        removeCallbacks(settleTask)
        postDelayed(settleTask, SETTLE_DELAY)
    }

    private fun settle() {
        if (items.isEmpty()) return
        val row = (scrollY + itemHeight / 2) / itemHeight
        if (scrollY != row * itemHeight) {
            scrollTo(0, row * itemHeight)
            return
        }
        val index = (OFFSET + row).coerceAtMost(items.size - 1 - OFFSET)
        if (index != selectedIndex) {
            selectedIndex = index
            paintRows()
            listener?.onSelected(index, items[index].content)
        }
    }

    private fun paintRows() {
        for (i in 0 until rows.childCount) {
            (rows.getChildAt(i) as TextView).setTextColor(if (i == selectedIndex) SELECTED_COLOR else PLAIN_COLOR)
        }
    }

    /** Told the list index and display name of the entry that came to rest in the middle row. */
    open class OnWheelViewListener {
        open fun onSelected(selectedIndex: Int, item: String?) {}
    }

    companion object {
        /** Rows above and below the middle one. */
        private const val OFFSET = 1
        private const val SETTLE_DELAY = 80L
        private val SELECTED_COLOR = Color.parseColor("#383838")
        private val PLAIN_COLOR = Color.parseColor("#BBBBBB")
    }
}
