/*
 * Shows the result screen after phone cooling. When the intent extra "type" is 0 it shows a
 * no-items message at once. Otherwise it waits for RelaxBatteryViewModel's changeEvent and then
 * shows a random cooling amount based on the stored temperature.
 */
package com.xt.powersave.relaxed.ui.phonecool

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.RelaxACConfig
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.vm.RelaxBatteryViewModel
import kotlinx.android.synthetic.main.zh_activity_phone_coling_finish.*
import java.util.Random

class RelaxPhoneColingFinshActivity : BaseRelaxActivity() {
    override fun initView() {
    }

    override fun getLayoutId(): Int {
        return R.layout.zh_activity_phone_coling_finish
    }

    override fun initData(bundle: Bundle?) {
        StatusBarUtil.setPaddingSmart(this, rl_top)
        iv_back.setOnClickListener { finish() }
        // A missing "type" extra reads as 0, so it also takes the nothing-to-optimize path.
        when (intent.getIntExtra("type", 0)) {
            0 -> {
                tv_tip.visibility = View.GONE
                tv_tem.text = "无可优化项目，稍后再来吧～"
                iv_tip.setImageResource(R.mipmap.iv_coling_finish_one)
            }
        }
        ViewModelProviders.of(this).get(RelaxBatteryViewModel::class.java)
            .changeEvent
            .observe(this, Observer {
                // Type 0 keeps the message set above, so events are ignored for it.
                if (intent.getIntExtra("type", 0) != 0) {
                    var coling = 0
                    val oldTemper = RelaxACConfig.getInstance().getTemperature().toInt()
                    // Example: 35 gives 1 or 2 degrees, 45 gives 4 or 5, and anything below 30
                    // keeps 0.
                    if (oldTemper in 30..40) {
                        coling = Random().nextInt(2) + 1
                    } else if (RelaxACConfig.getInstance().getTemperature().toInt() > 40) {
                        coling = Random().nextInt(2) + 4
                    }

                    tv_tem.text = ("成功降温" + coling + "\u00b0C")
                }
            })
    }
}
