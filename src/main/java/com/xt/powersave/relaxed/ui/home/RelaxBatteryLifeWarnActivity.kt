/*
 * Shows a battery life warning screen whose only actions are going back and moving on to
 * BatteryHealthyActivity.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import android.os.Bundle

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.StatusBarUtil
import kotlinx.android.synthetic.main.zh_activity_battery_life_warn.*

/**
 * 电池寿命预警
 */
class RelaxBatteryLifeWarnActivity : BaseRelaxActivity() {
    override fun getLayoutId(): Int {
        return R.layout.zh_activity_battery_life_warn
    }

    override fun initView() {

    }

    override fun initData(bundle: Bundle?) {
        StatusBarUtil.setPaddingSmart(this, rl_top)
        StatusBarUtil.setTransparent(this)
        iv_back.setOnClickListener {
            finish()
        }
        // When ActionHost reports an action on tv_jiance, the health screen starts and this
        // warning finishes, so pressing back there does not return here.
        ActionHost.bind(tv_jiance, object : ActionHost.ActionCallback {
            override fun onAction() {
                val intent = Intent(this@RelaxBatteryLifeWarnActivity, BatteryHealthyActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
    }
}
