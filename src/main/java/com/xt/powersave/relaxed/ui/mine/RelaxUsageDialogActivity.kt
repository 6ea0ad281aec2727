/*
 * Shows the usage tutorial as a full-width activity anchored to the bottom of the screen, and
 * plays a frame animation from the layout's image. The drawable is kept in a field so that
 * onDestroy can stop it.
 */
package com.xt.powersave.relaxed.ui.mine

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.xt.powersave.relaxed.R

//使用教程弹窗界面
class RelaxUsageDialogActivity : AppCompatActivity() {

    private lateinit var animDrawable: AnimationDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zh_activity_usage_dialog)

            // Gravity 设置弹窗出现的位置
            window.setGravity(Gravity.BOTTOM)
            val lp = window.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT   // 宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT  // 高度
            // Assigning the attributes back applies the new width and height to the window.
            window.attributes = lp

        //播放动画帧动画
        val ivUsage = findViewById<ImageView>(R.id.iv_usage_anim)
        // The image's drawable in the layout must be an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        animDrawable = ivUsage.drawable as AnimationDrawable
        animDrawable.start()
    }

    //销毁动画释放资源
    override fun onDestroy() {
        super.onDestroy()
        // The isInitialized check covers an onCreate that failed before the drawable was assigned.
        if (::animDrawable.isInitialized && animDrawable.isRunning) {
            animDrawable.stop()
        }
    }
}
