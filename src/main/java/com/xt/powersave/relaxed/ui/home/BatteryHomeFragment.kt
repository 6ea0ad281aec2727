/*
 * Hosts a three-page tab screen. initData builds the page titles, gives a TabPagerAdapter to the
 * vp_content pager and links tab_mode to it, so the tabs and pages stay in step. The adapter
 * creates one fragment per position, and showModeTab lets other code jump straight to the second
 * page.
 */
package com.xt.powersave.relaxed.ui.home

import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxFragment
import com.xt.powersave.relaxed.ui.mine.MineFragment
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.view.NoScrollViewPager
import kotlinx.android.synthetic.main.fragment_battery_home.*

class BatteryHomeFragment : BaseRelaxFragment() {


    override fun initData() {
        StatusBarUtil.setPaddingSmart(requireActivity(), rl_top)

        val titles: ArrayList<String> = ArrayList()

        titles.add("电池管理")
        titles.add("模式切换")
        titles.add("个人设置")

        // The title list also sets the page count, so adding a page means adding both a title and
        // a getItem case.
        vp_content.adapter = TabPagerAdapter(childFragmentManager, titles)

        // A limit of 3 keeps all three pages alive from any position, so switching tabs does not
        // rebuild them.
        vp_content.offscreenPageLimit = 3

        tab_mode.tabMode = TabLayout.MODE_FIXED

        // This runs after the adapter is set because the tabs take their labels from getPageTitle.
        tab_mode.setupWithViewPager(vp_content)
    }


    override fun initView() {


    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_battery_home
    }


    inner class TabPagerAdapter(fm: FragmentManager, titles: ArrayList<String>) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private var titles: ArrayList<String>? = null

        init {
            this.titles = titles
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles?.get(position) as CharSequence
        }

        override fun getCount(): Int {
            return titles?.size as Int
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Page 0 reaches this fragment as its parent to call showModeTab.
                0 -> BatteryHomeFragment2()
                1 -> PowerModeFragment()
                else -> MineFragment()
            }
        }

    }


    fun showModeTab() {
        vp_content.currentItem = 1
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
