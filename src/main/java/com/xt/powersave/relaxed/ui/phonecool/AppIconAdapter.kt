/*
 * Shows a list of app icon drawables, one per zh_item_app row, by having Glide load each drawable
 * into that row's icon view using the context passed to the adapter.
 */
package com.xt.powersave.relaxed.ui.phonecool

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xt.powersave.relaxed.R

class AppIconAdapter(private val mcontext: Context):
    BaseQuickAdapter<Drawable, BaseViewHolder>(R.layout.zh_item_app) {

    override fun convert(holder: BaseViewHolder, item: Drawable) {
        Glide.with(mcontext).load(item).into(holder.getView<ImageView>(R.id.iv_app_icon))
    }
}
