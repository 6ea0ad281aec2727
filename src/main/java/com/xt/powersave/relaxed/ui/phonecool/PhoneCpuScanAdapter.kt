/*
 * Shows scan steps as rows. Each row has the step text plus either a progress indicator while the
 * step runs or a done icon once its flag is set.
 */
package com.xt.powersave.relaxed.ui.phonecool

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xt.powersave.relaxed.R

class PhoneCpuScanAdapter(private val mcontext: Context) :
    BaseQuickAdapter<RelaxPhoneCpuScanBean, BaseViewHolder>(R.layout.zh_item_phone_cpu){

    override fun convert(holder: BaseViewHolder, item: RelaxPhoneCpuScanBean) {
        holder.setText(R.id.tv_name, item.content)
        // Both branches set both views because rows are recycled and would otherwise keep the
        // previous item's state.
        if (item.isComplate == false){
            holder.setVisible(R.id.progress, true)
            holder.setGone(R.id.iv_complate, true)
        }else{
            holder.setGone(R.id.progress, true)
            holder.setVisible(R.id.iv_complate, true)
        }
    }
}
