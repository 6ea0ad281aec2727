/*
 * Shows photo album items in a list, loading each picture from its path with Glide and drawing a
 * checked or unchecked mark from the item's isChoose flag. The update methods change isChoose on
 * the adapter's data list and then request a redraw: updateItems toggles one row,
 * updateSingleItems makes one row the only choice, and updateAllItems sets every row.
 */
package com.xt.powersave.relaxed.ui.translation

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xt.powersave.relaxed.R

@SuppressLint("ResourceAsColor")
class DDZmChoosePictureAdapter(var mcontext: Context) : BaseQuickAdapter<SGPhotoAlbumBean, BaseViewHolder>(R.layout.dd_item_photo_album, null) {

    init {
        // Registers the state icon for child clicks, so a child click listener set on the adapter
        // receives taps on that icon.
        addChildClickViewIds(R.id.iv_choose_state)
    }

    override fun convert(holder: BaseViewHolder, item: SGPhotoAlbumBean) {
        val ivImage = holder.getView<ImageView>(R.id.iv_choose_pic)
        Glide.with(mcontext)
            .load(item.path)
            .into(ivImage)
        if (item.isChoose) {
            holder.setImageResource(R.id.iv_choose_state,R.mipmap.iv_check_yes)
        } else {
            holder.setImageResource(R.id.iv_choose_state,R.mipmap.iv_check_no)
        }
    }

    fun updateItems(position: Int) {
        data[position].isChoose = !data[position].isChoose
        // Only this row changes, so only this row is redrawn.
        notifyItemChanged(position)
    }

    fun updateSingleItems(position:Int){
        data.forEach {
            it.isChoose = false
        }
        // Because every flag was just cleared, this toggle always sets the row to true, leaving
        // exactly one chosen item; for example, position 2 of 5 leaves only item 2 chosen.
        data[position].isChoose = !data[position].isChoose
        // Any other row may have lost its mark, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    /**
     * Sets every item's isChoose to the value as given, then redraws all rows.
     */
    fun updateAllItems(isChoose:Boolean){
        data.forEach {
            it.isChoose =isChoose
        }
        notifyDataSetChanged()
    }
}
