/*
 * Runs a timed sequence on the main thread that changes system display settings and saves flags to
 * PowerPrefs, updating a status line at each step. After the last step it opens
 * RelaxOptFinishActivity. The subscription is kept in disposable and disposed in onDestroy. The
 * back key is consumed in both onBackPressed and dispatchKeyEvent, so the user cannot leave the
 * sequence partway through.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.PowerPrefs
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class RelaxOptimizeBatteryActivity : BaseRelaxActivity() {
    /**
     * Holds the interval subscription so that onDestroy can stop pending ticks once the activity
     * is gone.
     */
    private var disposable : Disposable? = null
    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .init()
    }

    override fun getLayoutId(): Int = R.layout.zh_activity_optimize_battery

    override fun initData(savedInstanceState: Bundle?) {
        // intervalRange(0, 7, 0, 800 ms) emits the values 0 through 6, with the first at once and
        // the last at 6 × 800 = 4800 ms. Each value selects one branch below.
        disposable=  Observable.intervalRange(0, 7, 0, 800, TimeUnit.MILLISECONDS)
            .share()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(object : Consumer<Long?> {
                override fun accept(step: Long?) {
                    Log.e("123:", "==$step")
                    if (step != null && step == 0L) {
                        findViewById<TextView>(R.id.tv_content).text = "调节息屏时间中…"
                        // 30 * 500 = 15000. SCREEN_OFF_TIMEOUT is read in milliseconds, so the
                        // screen timeout becomes 15 seconds.
                        Settings.System.putInt(
                            contentResolver,
                            Settings.System.SCREEN_OFF_TIMEOUT,
                            30 * 500
                        )
                    } else if (step != null && step == 1L) {
                        findViewById<TextView>(R.id.tv_content).text = "调节亮度模式中…"
                        // The brightness mode is set to manual first so that the fixed level
                        // written next takes effect. SCREEN_BRIGHTNESS ranges from 0 to 255, so 63
                        // is about a quarter of full brightness.
                        Settings.System.putInt(
                            contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                        )
                        Settings.System.putInt(
                            contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS,
                            63
                        )
                        PowerPrefs.put("light_level", 0)
                    } else if (step != null && step == 2L) {
                        findViewById<TextView>(R.id.tv_content).text = "关闭屏幕旋转中…"
                        Settings.System.putInt(
                            contentResolver,
                            Settings.System.ACCELEROMETER_ROTATION,
                            0
                        )
                        PowerPrefs.put("screen_rotation", false)
                    } else if (step != null && step == 3L) {
                        findViewById<TextView>(R.id.tv_content).text = "关闭自动同步中…"
                        // Steps 3 to 5 change no system setting. They only update the status text
                        // and store false flags in PowerPrefs.
                        PowerPrefs.put("synchro", false)
                    } else if (step != null && step == 4L) {
                        findViewById<TextView>(R.id.tv_content).text = "关闭触控震动中…"
                        PowerPrefs.put("shock", false)
                    } else if (step != null && step == 5L) {
                        findViewById<TextView>(R.id.tv_content).text = "关闭蓝牙中…"
                        PowerPrefs.put("bluetooth", false)
                    } else if (step != null && step == 6L) {
                        // Value 6 is the final emission, so the last status text stays visible for
                        // 800 ms before the finish screen opens.
                        startFinishActivity()
                    }
                }
            })
            .subscribe()
    }

    override fun initView() {

    }
    private fun startFinishActivity() {
        // Skips the launch if the activity is already closing, so the finish screen is not started
        // from a closing activity.
        if (isFinishing) {
            return
        }
        startActivity(Intent(this@RelaxOptimizeBatteryActivity, RelaxOptFinishActivity::class.java))
        finish()
    }

    /**
     * The empty body, with no super call, disables back navigation while the sequence runs.
     */
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returning true for KEYCODE_BACK consumes the key before normal dispatch. Every other key
        // goes to the superclass.
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }
}
