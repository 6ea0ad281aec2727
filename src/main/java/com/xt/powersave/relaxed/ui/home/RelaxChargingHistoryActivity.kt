/*
 * Shows a battery screen with a live percentage, a time estimate and a calendar grid for the
 * current month. Each battery change event stores the new batteryPercent and then re-runs the
 * connect-event observer, which reads both isCharging and batteryPercent to build the estimate, so
 * the percent must be stored first. The calendar list holds -1 for each leading blank cell, then
 * the day numbers from 1 to the month length, and is handed to ChargeHistoryAdapter in a
 * seven-column grid.
 */
package com.xt.powersave.relaxed.ui.home

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.bean.RelaxBatteryChangeEvent
import com.xt.powersave.relaxed.bean.RelaxBatteryConnectEvent
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.adapter.ChargeHistoryAdapter
import com.xt.powersave.relaxed.util.ChargeDayStore
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.view.BatteryPower3View
import com.xt.powersave.relaxed.vm.RelaxBatteryViewModel

import java.util.Calendar
import java.util.Date

import kotlin.math.abs

class RelaxChargingHistoryActivity : BaseRelaxActivity() {

    /**
     * Set by each connect event and read only inside the time observer.
     */
    private var isCharging = false
    /**
     * Stays -1 until the first battery event arrives; each change event then refreshes the
     * estimate text with the new value.
     */
    private var batteryPercent = -1

    override fun initData(savedInstanceState: Bundle?) {
        StatusBarUtil.setPaddingSmart(this, findViewById<ConstraintLayout>(R.id.rl_top))
        StatusBarUtil.setTransparent(this)

        val mRelaxBatteryViewModel =
            ViewModelProviders.of(this)[RelaxBatteryViewModel::class.java]
        // The time text is refreshed on connect events and again on every percent change.
        val timeObserver = Observer<RelaxBatteryConnectEvent> { event ->
            isCharging = event.isConnected
            if (isCharging) {
                if (batteryPercent == 100) {
                    val result = "已充满"
                    findViewById<TextView>(R.id.tv_time).text = result

                } else {
                    // Allows ten minutes per missing percent: at 60%, 40 × 10 / 60 ≈ 6.67 hours,
                    // shown as 6小时40分钟.
                    val result =
                        "预计需要" + formatHoursMinutes((100 - batteryPercent) * 10f / 60) + "充满"
                    findViewById<TextView>(R.id.tv_time).text = result
                }
            } else {
                if (batteryPercent == 100) {
                    val result = "已充满"
                    findViewById<TextView>(R.id.tv_time).text = result
                } else {
                    // Applies the same ten-minutes-per-percent rate to the remaining charge: at
                    // 60%, 60 × 10 / 60 = 10 hours, shown as 10小时0分钟.
                    val result =
                        "预计可用" + formatHoursMinutes(
                            batteryPercent * 10f / 60,
                        )
                    findViewById<TextView>(R.id.tv_time).text = result
                }
            }
        }
        mRelaxBatteryViewModel.connectEvent.observe(this, timeObserver)
        mRelaxBatteryViewModel.changeEvent.observe(this, Observer<RelaxBatteryChangeEvent> { event ->
            if (batteryPercent != event.percent) {
                batteryPercent = event.percent
                findViewById<TextView>(R.id.tv_percent).text = "$batteryPercent%"
                findViewById<BatteryPower3View>(R.id.battery3).setProgress(batteryPercent)
                // If no connect event has arrived yet, the value is null and the estimate text is
                // not set here.
                mRelaxBatteryViewModel.connectEvent.value?.let(timeObserver::onChanged)
            }
        })

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        val historyAdapter = ChargeHistoryAdapter()
        findViewById<RecyclerView>(R.id.recycle_view).layoutManager = GridLayoutManager(this, 7)
        findViewById<RecyclerView>(R.id.recycle_view).adapter = historyAdapter


        val calendar = Calendar.getInstance()
        calendar.time = Date()
        // Calendar months count from zero, so the header adds 1.
        val month = calendar[Calendar.MONTH]
        findViewById<TextView>(R.id.tv_month).text =
            "${month + 1}月健康充电${ChargeDayStore.getDays().size}天"

        val total = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        // Moving the calendar to the first of the month gives that day's weekday, where Sunday is
        // 1 and Saturday is 7.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))
        val day = calendar[Calendar.DAY_OF_WEEK]

        val list = mutableListOf<Int>()

        // Blank cells before the first day of the month
        for (i in 0..day - 1) {
            // Skipping i = 0 adds day - 1 blanks, so a month that starts on a Wednesday (4) gets
            // three -1 cells before day 1 in the Sunday-first grid.
            if (i > 0) {
                list.add(-1)
            }
        }
        for (i in 1..total) {
            list.add(i)
        }
        historyAdapter.setData(list)
    }

    override fun initView() {

    }

    override fun getLayoutId(): Int {
        return R.layout.zh_activity_charging_history
    }

    private fun formatHoursMinutes(hours: Float): String {
        // Rounded to whole minutes first, so float error cannot turn 6小时40分钟 into 6小时39分钟.
        val minutes = Math.round(hours * 60)
        // abs drops the minus sign from negative input, so -10 minutes prints as 0小时10分钟.
        return abs(minutes / 60).toString() + "小时" + abs(minutes % 60) + "分钟"
    }
}
