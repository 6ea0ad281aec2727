/*
 * Binds album beans into items: Glide loads each image from its path, and the state icon shows
 * whether isChoose is set. The state icon is registered as a child click view so the host gets
 * click events for it and can call toggleSelected, which flips the flag and redraws only that row.
 */
package com.xt.powersave.relaxed.ui.translation

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xt.powersave.relaxed.R

class PhotoAlbumAdapter(private var mcontext: Context) :
    BaseQuickAdapter<SGPhotoAlbumBean, BaseViewHolder>(R.layout.dd_item_photo_album) {

    init {
        // Without this registration, BaseQuickAdapter would not send clicks on the check icon to
        // the child click listener.
        addChildClickViewIds(R.id.iv_choose_state)
    }

    override fun convert(holder: BaseViewHolder, item: SGPhotoAlbumBean) {
        val imageView: ImageView = holder.getView(R.id.iv_choose_pic)
        Glide.with(mcontext).load(item.path).into(imageView)
        if (item.isChoose) {
            holder.setImageResource(R.id.iv_choose_state, R.mipmap.iv_check_yes)
        } else {
            holder.setImageResource(R.id.iv_choose_state, R.mipmap.iv_check_no)
        }
    }

    fun toggleSelected(position: Int) {
        // The position must be a valid index into data, and each call inverts the flag, so two
        // calls restore it.
        data[position].isChoose = !data[position].isChoose
        notifyItemChanged(position)
    }
}
