package com.xt.powersave.relaxed.ui.netspeed.speedtest

import java.util.Locale

/**
 * Turns sizes (or speeds per second) into a number and a unit for display.
 */
object SizeUtils {

    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /** A size as a number in [unit]. */
    class SizeEntry(val value: Double, val unit: String)

    /**
     * [kb] kilobytes in the largest unit that keeps the number at 1 or more: 512 gives 512 KB,
     * 2048 gives 2 MB, 0 gives 0 B.
     */
    fun formartkbSize(kb: Long): SizeEntry {
        var value = kb * 1024.0
        var index = 0
        while (value >= 1024 && index < UNITS.size - 1) {
            value /= 1024
            index++
        }
        return SizeEntry(value, UNITS[index])
    }

    /** [value] with two decimals and a dot, e.g. "2.50". */
    fun formatDouble(value: Double): String {
        return String.format(Locale.US, "%.2f", value)
    }
}
