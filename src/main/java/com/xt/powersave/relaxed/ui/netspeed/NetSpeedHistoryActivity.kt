/*
 * Lists saved network speed test records. initData styles the status bar and binds the delete icon
 * to a confirmation dialog through ActionHost. It then attaches a vertical list adapter with an
 * empty-state layout and loads the records. loadHistory reads the list from NetSpeedHistoryUtils,
 * hides the delete icon when there is nothing to delete, and hands the records to the adapter. It
 * runs again after a confirmed clear-all, so the list and icon refresh together.
 */
package com.xt.powersave.relaxed.ui.netspeed

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.StatusBarUtil

//测网速历史记录界面
class NetSpeedHistoryActivity : BaseRelaxActivity() {

    private var historyAdapter: NetSpeedHistoryAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_net_speed_history
    }

    override fun initView() {
    }

    override fun initData(savedInstanceState: Bundle?) {
        //状态栏
        StatusBarUtil.setPaddingSmart(this, findViewById<LinearLayout>(R.id.rl_main_top))
        val mImmersionBar = ImmersionBar.with(this)
        mImmersionBar.statusBarDarkFont(false)
        mImmersionBar.init()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        ActionHost.bind(findViewById<ImageView>(R.id.iv_delete), object : ActionHost.ActionCallback {
            override fun onAction() {
                val dialog = NetSpeedDeleteDialog(this@NetSpeedHistoryActivity)
                dialog.setOnConfirmListener(object : NetSpeedDeleteDialog.OnConfirmListener {
                    override fun onConfirm() {
                        // History is cleared only from the confirm callback; showing the dialog
                        // alone deletes nothing.
                        NetSpeedHistoryUtils.removeAll()
                        // Reloading here makes the list show the empty layout and hides the delete
                        // icon.
                        loadHistory()
                    }
                })
                dialog.show()
            }
        })

        historyAdapter = NetSpeedHistoryAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = historyAdapter
        // The empty view is set before the first load, so an empty history shows it straight away.
        historyAdapter!!.setEmptyView(R.layout.item_netspeed_history_empty)
        loadHistory()
    }

    private fun loadHistory() {
        val records = NetSpeedHistoryUtils.getHistoryList()
        // A null list counts as empty, the same as a list with no records.
        if (records.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.iv_delete).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
        }
        historyAdapter?.setList(records)
    }

}
