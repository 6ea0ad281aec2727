package com.xt.powersave.relaxed.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xt.powersave.relaxed.R
import android.view.View
import com.xt.powersave.relaxed.util.ChargeDayStore

/**
 * Cells of a 7-column month calendar: -1 is a blank cell before the first day, any other value a
 * day of the month. Days on which a charge was recorded are shown selected.
 */
class ChargeHistoryAdapter :
    BaseQuickAdapter<Int, BaseViewHolder>(R.layout.zh_item_charge_history) {

    private var chargedDays: List<Int> = emptyList()

    /** Shows [list] and reads this month's charged days from [ChargeDayStore]. */
    fun setData(list: List<Int>) {
        chargedDays = ChargeDayStore.getDays()
        setList(list)
    }

    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setText(R.id.tv_day, if (item == -1) "" else item.toString())
        holder.getView<View>(R.id.tv_day).isSelected = item != -1 && item in chargedDays
    }
}
