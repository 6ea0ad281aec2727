package com.xt.powersave.relaxed.util

import java.util.Calendar

/**
 * The days of the month on which the phone was charged, kept in [PowerPrefs] under the month
 * ("charge_days_2024_5" = "3,7,12").
 */
object ChargeDayStore {

    /**
     * Records the day of [time] (epoch millis) as a charge day. [percent], the level then, is not
     * kept: the calendar only tells charged days apart.
     */
    @JvmStatic
    fun saveChargeRecord(time: Long, percent: Int) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        val key = monthKey(calendar)
        val day = calendar[Calendar.DAY_OF_MONTH]
        val days = readDays(key)
        if (day in days) return
        PowerPrefs.put(key, (days + day).sorted().joinToString(","))
    }

    /** This month's charge days, ascending. */
    @JvmStatic
    fun getDays(): List<Int> = readDays(monthKey(Calendar.getInstance()))

    private fun monthKey(calendar: Calendar) =
        "charge_days_${calendar[Calendar.YEAR]}_${calendar[Calendar.MONTH] + 1}"

    private fun readDays(key: String): List<Int> =
        PowerPrefs.getString(key).split(",").mapNotNull { it.toIntOrNull() }
}
