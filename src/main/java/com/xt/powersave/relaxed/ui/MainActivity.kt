/*
 * Hosts three tab fragments in one container and switches among them by hiding every known
 * fragment, then showing or lazily adding the chosen one in a single transaction. initData first
 * takes up fragments the fragment manager restored after a recreate, shows the home tab, then
 * wires the three tab click listeners. Which tab is active is kept in each tab layout's isSelected
 * flag: resetTabs clears all three before a click marks its own. A back press exits only when it
 * comes within two seconds of the previous one.
 */
package com.xt.powersave.relaxed.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import com.gyf.immersionbar.ImmersionBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.ui.home.BatteryHomeFragment
import com.xt.powersave.relaxed.ui.netspeed.NetSpeedFragment
import com.xt.powersave.relaxed.ui.translation.CameraTranslationFragment
import kotlinx.android.synthetic.main.zh_activity_main.*

class MainActivity : BaseRelaxActivity() {

    private val handler = Handler()
    private var launchTime: Long = 0 // 记录 Activity 启动时间
    // Each reference stays null until its tab is first opened or a restored instance is found, and
    // hideFragments skips nulls.
    private var homeFragment: BatteryHomeFragment? = null
    private var translationFragment: CameraTranslationFragment? = null
    private var netSpeedFragment: NetSpeedFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.zh_activity_main
    }

    override fun initView() {
    }

    override fun initData(savedInstanceState: Bundle?) {
        // 记录启动时间
        launchTime = System.currentTimeMillis()

        // 初始化 Fragments; after a recreate the restored ones are taken up again
        homeFragment = supportFragmentManager.fragments.filterIsInstance<BatteryHomeFragment>().firstOrNull()
        translationFragment = supportFragmentManager.fragments.filterIsInstance<CameraTranslationFragment>().firstOrNull()
        netSpeedFragment = supportFragmentManager.fragments.filterIsInstance<NetSpeedFragment>().firstOrNull()
        // Only home is created up front, since showHomeTab dereferences it; the other tabs are
        // built on their first click.
        if (homeFragment == null) {
            homeFragment = BatteryHomeFragment()
        }
        showHomeTab()

        // Tab 1：首页
        ll_one.setOnClickListener {
            // Re-clicking the active tab is ignored, so its fragment is not hidden and re-shown or
            // added twice.
            if (ll_one.isSelected) return@setOnClickListener
            val ft = supportFragmentManager.beginTransaction()
            // Hide-all and show are queued in one transaction and applied together at commit, so
            // only the chosen fragment ends up visible.
            hideFragments(ft)
            resetTabs()
            ImmersionBar.with(this).statusBarDarkFont(false).init()
            // A null reference means this tab was never opened, so a new fragment is added to
            // fl_container; later visits only show it. Tabs 2 and 3 follow the same flow.
            homeFragment?.let { ft.show(it) } ?: run {
                homeFragment = BatteryHomeFragment()
                ft.add(R.id.fl_container, homeFragment!!)
            }
            tv_one.setTextColor(resources.getColor(R.color.colorAccent))
            iv_one.setImageResource(R.mipmap.icon_home_selected)
            ll_one.isSelected = true
            ft.commit()
        }

        // Tab 2：翻译
        ll_two.setOnClickListener {
            if (ll_two.isSelected) return@setOnClickListener
            val ft = supportFragmentManager.beginTransaction()
            hideFragments(ft)
            resetTabs()
            ImmersionBar.with(this).statusBarDarkFont(false).init()
            translationFragment?.let { ft.show(it) } ?: run {
                translationFragment = CameraTranslationFragment()
                ft.add(R.id.fl_container, translationFragment!!)
            }
            tv_two.setTextColor(resources.getColor(R.color.colorAccent))
            iv_two.setImageResource(R.mipmap.icon_fy_selector)
            ll_two.isSelected = true
            ft.commit()
        }

        // Tab 3：网络
        ll_three.setOnClickListener {
            if (ll_three.isSelected) return@setOnClickListener
            val ft = supportFragmentManager.beginTransaction()
            hideFragments(ft)
            resetTabs()
            ImmersionBar.with(this).statusBarDarkFont(false).init()
            netSpeedFragment?.let { ft.show(it) } ?: run {
                netSpeedFragment = NetSpeedFragment()
                ft.add(R.id.fl_container, netSpeedFragment!!)
            }
            tv_three.setTextColor(resources.getColor(R.color.colorAccent))
            iv_three.setImageResource(R.mipmap.icon_wlcs_selected)
            ll_three.isSelected = true
            ft.commit()
        }
    }

    // Gives all three tabs the unselected look (flags cleared, grey text, plain icons); callers
    // then style the chosen tab.
    private fun resetTabs() {
        ll_one.isSelected = false
        ll_three.isSelected = false
        ll_two.isSelected = false
        tv_one.setTextColor(resources.getColor(R.color.color_CCCCCC))
        tv_two.setTextColor(resources.getColor(R.color.color_CCCCCC))
        tv_three.setTextColor(resources.getColor(R.color.color_CCCCCC))
        iv_one.setImageResource(R.mipmap.icon_home)
        iv_two.setImageResource(R.mipmap.icon_fy)
        iv_three.setImageResource(R.mipmap.icon_wlcs)
    }

    // Queues a hide for each fragment created so far; tabs never opened are skipped.
    private fun hideFragments(ft: FragmentTransaction) {
        homeFragment?.let { ft.hide(it) }
        translationFragment?.let { ft.hide(it) }
        netSpeedFragment?.let { ft.hide(it) }
    }

    // Runs once from initData and, unlike the click handlers, does not call resetTabs first.
    private fun showHomeTab() {
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        // initData creates or restores homeFragment just before calling this, so the !! holds here.
        val ft = supportFragmentManager.beginTransaction()
        // After a recreate the restored home fragment is already added, so it is shown with the
        // others hidden rather than added to fl_container a second time.
        if (homeFragment!!.isAdded) {
            hideFragments(ft)
            ft.show(homeFragment!!)
        } else ft.add(R.id.fl_container, homeFragment!!)
        ft.commit()
        tv_one.setTextColor(resources.getColor(R.color.colorAccent))
        iv_one.setImageResource(R.mipmap.icon_home_selected)
        ll_one.isSelected = true
    }

    // 双击退出
    private var lastBackPressedTime: Long = 0
    // Example: a press at t=10000 ms shows the toast and stores 10000; a press at 11500 (gap 1500
    // ≤ 2000) finishes, while one at 12500 (gap 2500 > 2000) only restarts the window.
    override fun onBackPressed() {
        // 获取当前时间（毫秒）
        val currentTimeMillis = System.currentTimeMillis()

        // 判断两次点击时间间隔是否在2秒内
        if (currentTimeMillis - lastBackPressedTime > 2000) {
            // 显示提示信息
            Toast.makeText(this, "请再按一次退出程序", Toast.LENGTH_SHORT).show()
            // 记录最后一次点击时间
            lastBackPressedTime = currentTimeMillis
        } else {
            // 2秒内再次点击，退出应用
            finish()
        }
    }


    // Only forwards to super; the new intent does not change the selected tab.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }
}
