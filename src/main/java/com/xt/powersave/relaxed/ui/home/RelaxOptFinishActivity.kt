/*
 * Shows the screen that follows an optimization run, with a back button and two actions that open
 * the history or detail screen. Each action is bound through ActionHost, and its callback only
 * launches the target inside the block passed to PhoneChecker.check. The target is started with
 * request code 888, and this activity then finishes. onActivityResult calls reloadData for request
 * code 888, and reloadData has an empty body.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.StatusBarUtil

class RelaxOptFinishActivity : BaseRelaxActivity() {

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .init()
    }

    override fun getLayoutId(): Int = R.layout.zh_activity_opt_finish

    override fun initData(savedInstanceState: Bundle?) {
        StatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_com_title))
        findViewById<ImageView>(R.id.iv_com_back).setOnClickListener {
            finish()
        }
        reloadData()
        val tvHistory = findViewById<TextView>(R.id.tv_history)
        ActionHost.bind(tvHistory, object : ActionHost.ActionCallback {
            override fun onAction() {
                PhoneChecker.check(this@RelaxOptFinishActivity) {
                    // finish() runs right after the launch inside the same block, so this screen
                    // closes once the history screen is started.
                    startActivityForResult(Intent(this@RelaxOptFinishActivity, RelaxChargingHistoryActivity::class.java), 888)
                    finish()
                }
            }
        })
        val tvDetail = findViewById<TextView>(R.id.tv_detail)
        ActionHost.bind(tvDetail, object : ActionHost.ActionCallback {
            override fun onAction() {
                PhoneChecker.check(this@RelaxOptFinishActivity) {
                    startActivityForResult(
                        Intent(
                            this@RelaxOptFinishActivity,
                            RelaxPhoneDetailActivity::class.java
                        ), 888
                    )
                    // This uses the same request code 888 as the history launch, so
                    // onActivityResult handles results from both targets the same way.
                    finish()
                }
            }
        })
    }


    override fun initView() {

    }

    private fun reloadData() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 888 triggers a reload. Any other request code falls through after the
        // superclass call.
        if (requestCode == 888) {
            reloadData()
        }
    }
}
