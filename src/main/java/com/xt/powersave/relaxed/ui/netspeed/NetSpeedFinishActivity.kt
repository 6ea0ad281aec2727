/*
 * Shows one network speed test result. initData sets up the status bar, then reads a serialized
 * NetSpeedBean from the intent under the key netspeetbean. bindRecord copies its fields into the
 * views. When the extra is missing, the views keep their layout defaults.
 */
package com.xt.powersave.relaxed.ui.netspeed

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.view.NumberAnimTextView
import java.io.Serializable

//测网速结果界面
class NetSpeedFinishActivity : BaseRelaxActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_net_speed_finish
    }

    override fun initView() {
    }

    override fun initData(savedInstanceState: Bundle?) {
        //状态栏
        StatusBarUtil.setPaddingSmart(this, findViewById<LinearLayout>(R.id.rl_main_top))
        val mImmersionBar = ImmersionBar.with(this)
        // Passing false keeps the status bar text and icons light.
        mImmersionBar.statusBarDarkFont(false)
        mImmersionBar.init()

        // This key must match the one the launching screen uses; a different key yields null, and
        // nothing is bound.
        val bean = intent.getSerializableExtra("netspeetbean")
        bindRecord(bean)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

    }


    private fun bindRecord(bean: Serializable?) {
        if (bean == null) return
        // A non-null extra of any other type throws ClassCastException here.
        val record = bean as NetSpeedBean
        findViewById<TextView>(R.id.tv_wifi_name).text = record.wifiName
        findViewById<NumberAnimTextView>(R.id.tv_down_speed).text = record.downSpeed
        findViewById<NumberAnimTextView>(R.id.tv_up_speed).text = record.upSpeed
        findViewById<NumberAnimTextView>(R.id.tv_nds).text = record.nds
        findViewById<TextView>(R.id.tv_create_time).text = record.createTime
        findViewById<TextView>(R.id.tv_device_model).text = record.deviceModel
    }





}
