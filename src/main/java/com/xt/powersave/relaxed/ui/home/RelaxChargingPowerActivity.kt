/*
 * Shows a charging screen that tracks battery percentage, counts how often it is opened, and
 * closes with result code 401 when the charger disconnects, the back icon is tapped or back is
 * pressed. Battery change events from RelaxBatteryViewModel drive the percent text, the wave view,
 * a level icon, an estimated time to full and a stored charge record. The estimate assumes ten
 * minutes per missing percent.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.RelaxACConfig
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.ChargeDayStore
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.vm.RelaxBatteryViewModel
import kotlinx.android.synthetic.main.zh_activity_charging_power.*

class RelaxChargingPowerActivity : BaseRelaxActivity() {
    override fun getLayoutId(): Int {
        return R.layout.zh_activity_charging_power
    }

    override fun initView(){}

    override fun initData(savedInstanceState: Bundle?) {

        findViewById<View>(R.id.iv_back).setOnClickListener {
            setResult(401, Intent())
            finish()
        }

        StatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_battery))

        //累计打开充电页面的次数
        val openCount = PowerPrefs.getInt("open_power_charging_count")
        // Read-then-put raises the stored open count by one on each call of initData.
        PowerPrefs.put("open_power_charging_count", openCount + 1)

        val batteryViewModel: RelaxBatteryViewModel = ViewModelProviders.of(this).get(RelaxBatteryViewModel::class.java)
        // Only a disconnect event closes the screen; connection events are otherwise ignored.
        batteryViewModel.connectEvent.observe(this, Observer { event ->
            if (!event.isConnected) {
                setResult(401, Intent())
                finish()
            }
        })
        batteryViewModel.changeEvent.observe(this, Observer { event ->
            val percent = event.percent
            tv_electricity.text = "${event.percent}%"
            main_wp.setValue(event.percent.toFloat())
            main_wp.setMaxValue(100f)
            // Boundaries are inclusive, so 20 shows ic_battery_one and 21 shows ic_battery_two; a
            // negative percent matches no branch and leaves the icon unchanged.
            when (percent) {
                in 0..4 -> iv_electricity.setImageResource(R.mipmap.ic_battery)
                in 5..20 -> iv_electricity.setImageResource(R.mipmap.ic_battery_one)
                in 21..50 -> iv_electricity.setImageResource(R.mipmap.ic_battery_two)
                in 51..95 -> iv_electricity.setImageResource(R.mipmap.ic_battery_three)
                in 96..Int.MAX_VALUE -> iv_electricity.setImageResource(R.mipmap.ic_battery_four)
            }
            if (percent != 100) {
                // At 50 percent, 50 × 10 / 60 ≈ 8.333 hours, which formatTime turns into 8小时20分钟;
                // code 0 skips the RelaxACConfig write.
                val hour = formatTime((100 - percent) * 10f / 60, 0)
                val spannableString = SpannableString(hour)
                // The spans make the unit characters 小时 and 分钟 14dp, while the digits keep the
                // view's own size.
                spannableString.setSpan(AbsoluteSizeSpan(14, true), hour.indexOf("小"), hour.indexOf("时") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(AbsoluteSizeSpan(14, true), hour.indexOf("分"), hour.indexOf("钟") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tv_available_time.text = spannableString
                tv_available_time.visibility = View.VISIBLE
                tv_tip.text = "充电预估"
            } else {
                tv_available_time.visibility = View.GONE
                tv_tip.text = "已充满"
            }
            // A record is saved on every change event, including at 100 percent.
            ChargeDayStore.saveChargeRecord(System.currentTimeMillis(), event.percent)
        })

    }

    // Converts hours to whole minutes, then splits them into hours and remainder minutes. Only
    // code 1 also stores the unrounded hours in RelaxACConfig. Math.abs drops the sign, so a
    // negative time prints as a positive duration.
    private fun formatTime(time: Float, code: Int): String {
        // Rounded to whole minutes first, so float error cannot turn 8小时20分钟 into 8小时19分钟.
        val minutes = Math.round(time * 60)
        val h = minutes / 60
        val m = minutes % 60
        if (code == 1) {
            val acConfig = RelaxACConfig.getInstance()
            acConfig.setHours(time)
        }
        return "${Math.abs(h)}小时${Math.abs(m)}分钟"
    }

    override fun onBackPressed() {
        // Back press returns the same 401 result as the back icon and a disconnect.
        setResult(401, Intent())
        finish()
        super.onBackPressed()

    }


}
