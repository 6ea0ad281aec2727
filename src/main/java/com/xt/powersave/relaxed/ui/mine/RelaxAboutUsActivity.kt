/*
 * Shows the about screen. The base activity gets the layout id from here. initView styles the
 * status bar and fills in the title and version text, and initData makes the back icon close the
 * screen.
 */
package com.xt.powersave.relaxed.ui.mine

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.AppVersionUtil
import com.xt.powersave.relaxed.util.StatusBarUtil

//关于我们
class RelaxAboutUsActivity : BaseRelaxActivity() {
    override fun getLayoutId(): Int {
        return R.layout.zh_activity_about_us
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{ finish() }
    }

    override fun initView() {
        StatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtil.setTransparent(this)
        findViewById<TextView>(R.id.tv_title).text = "关于我们"
        // The version name gets a V prefix, so 1.2.0 shows as V1.2.0.
        findViewById<TextView>(R.id.tv_version).text = "V" + AppVersionUtil.getVersionName()
    }
}
