/*
 * Binds each NetSpeedBean to one row of the history list, copying its creation time, download
 * speed, upload speed and nds into the row's four text views.
 */
package com.xt.powersave.relaxed.ui.netspeed

import android.app.Activity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xt.powersave.relaxed.R

class NetSpeedHistoryAdapter(private val activity: Activity): BaseQuickAdapter<NetSpeedBean, BaseViewHolder>(
    R.layout.item_netspeed_history) {
    /**
     * Each value is shown as stored in the bean, with no formatting here.
     */
    override fun convert(holder: BaseViewHolder, item: NetSpeedBean) {
        holder.setText(R.id.tv_createTime,item.createTime)
        holder.setText(R.id.tv_downSpeed,item.downSpeed)
        holder.setText(R.id.tv_upSpeed,item.upSpeed)
        holder.setText(R.id.tv_nds,item.nds)
    }

}
