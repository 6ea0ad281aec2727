/*
 * Shows battery health details by observing two streams from RelaxBatteryViewModel, one for
 * charger connection and one for battery state changes. Both observers share the percent and
 * connected fields, so each can rebuild the charging or discharging label from the other's last
 * value. The health rating, charge count, voltage, temperature and current are refreshed only in
 * the change observer, and only when the reported percentage differs from the last one.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.bean.RelaxBatteryChangeEvent
import com.xt.powersave.relaxed.bean.RelaxBatteryConnectEvent
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.vm.RelaxBatteryViewModel
import kotlinx.android.synthetic.main.zh_activity_battery_healthy.*

/**
 * 电池健康页面
 */
class BatteryHealthyActivity : BaseRelaxActivity() {

    // Last percentage shown; it stays -1 until the first change event, so a connection event
    // arriving earlier prints -1%.
    private var percent = -1
    // Charger state from the latest connection event; the change observer reads it to pick the
    // label prefix.
    private var connected = false

    override fun getLayoutId(): Int {
        return R.layout.zh_activity_battery_healthy
    }

    override fun initView() {

    }

    override fun initData(bundle: Bundle?) {
        StatusBarUtil.setPaddingSmart(this, rl_top)
        StatusBarUtil.setTransparent(this)
        val viewModel = ViewModelProviders.of(this).get(RelaxBatteryViewModel::class.java)
        viewModel.connectEvent.observe(this, Observer<RelaxBatteryConnectEvent> {
            connected = it.isConnected
            if(connected){
                tv_percent.text = "正在充电：${percent}%"
                tv_charging_way.text = "充电中"
            } else {
                tv_percent.text = "正在放电：${percent}%"
                tv_charging_way.text = "放电中"
            }
        })
        viewModel.changeEvent.observe(this, Observer<RelaxBatteryChangeEvent> {
            // Events repeating the same percentage are skipped entirely, so health, voltage,
            // temperature and current are not redrawn until the level moves.
            if(percent != it.percent){
                percent = it.percent
                tv_percent.text = (if (connected) "正在充电：" else "正在放电：") + "${percent}%"
                // GOOD and COLD both get the green style with different ratings; any other health
                // code, such as overheat or unknown, falls to the red rating.
                when (it.batteryHealth) {
                    BatteryManager.BATTERY_HEALTH_GOOD -> {
                        tv_health.text = "优秀"
                        tv_healthy_state.text = "优秀"
                        ll_health.setBackgroundResource(R.drawable.shape_healthy_green)
                        iv_healthy.setImageResource(R.mipmap.iv_battery_healthy_zan)
                    }
                    BatteryManager.BATTERY_HEALTH_COLD ->{
                        tv_health.text = "良好"
                        tv_healthy_state.text = "良好"
                        ll_health.setBackgroundResource(R.drawable.shape_healthy_green)
                        iv_healthy.setImageResource(R.mipmap.iv_battery_healthy_zan)
                    }
                    else -> {
                        tv_health.text ="较差"
                        tv_healthy_state.text = "较差"
                        ll_health.setBackgroundResource(R.drawable.shape_healthy_red)
                        iv_healthy.setImageResource(R.mipmap.iv_battery_healthy_zan_red)
                    }
                }

                // The count is read from PowerPrefs under this key on each level change; nothing
                // here writes it.
                tv_charging_count.text = "${PowerPrefs.getInt("open_power_charging_count")}次"
                tv_voltage.text = it.batteryVoltage
                tv_temp.text = "${it.batteryTem}°C"
                val mBatteryManager =
                    getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val batteryCurrent =
                        mBatteryManager!!.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                    // CURRENT_NOW is in microamperes and its sign follows the current's direction,
                    // so integer division by 1000 plus the absolute value gives mA, e.g. -1250400
                    // becomes 1250mA.
                    tv_electricity.text = "${Math.abs(batteryCurrent / 1000)}mA"
                }
            }
        })

        iv_back.setOnClickListener {
            finish()
        }
    }
}
