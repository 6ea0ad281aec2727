/*
 * Runs a phone-cooling screen as a chain of timed stages, all driven through one CountDownTimer
 * field. initData reads the saved "start_cooling_time" to pick a path. A recent cooling shows the
 * animation views and runs stage 1. Otherwise startAppScan fills a grid with installed app icons
 * and schedules stage 3, whose finish calls startCpuCooling. That builds 14 check rows and runs
 * stage 2, whose ticks mark rows complete and raise the progress text. Stage 2's finish saves the
 * time, sets result 301 and opens RelaxPhoneColingFinshActivity with type 1; stage 1 opens it with
 * type 0 through PhoneChecker.check.
 */
package com.xt.powersave.relaxed.ui.phonecool

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.view.NumberAnimTextView
import com.xt.powersave.relaxed.checker.PhoneChecker
import java.util.Date

class RelaxPhoneCoolingActivity : BaseRelaxActivity() {

    /**
     * Holds only the latest timer, because each startTimer call overwrites it. onDestroy cancels
     * it so a pending stage cannot open screens after the activity is gone.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Passed to appIconAdapter through setNewInstance, so adding to this list and then notifying
     * the adapter updates the grid.
     */
    private val iconList: ArrayList<Drawable> = ArrayList()
    private val appIconAdapter by lazy {
        AppIconAdapter(this)
    }
    /**
     * onTick flips rows in this list by index, so its size of 14 must match the 14 used in that
     * formula.
     */
    private val cpuScanList: ArrayList<RelaxPhoneCpuScanBean> = ArrayList()
    private val phoneCpuAdapter by lazy {
        PhoneCpuScanAdapter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.zh_activity_phone_cooling
    }

    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Back is ignored, so the screen closes only through a finish() call at the end of a stage.
     */
    override fun onBackPressed() {
        //do nothing
    }

    override fun initView() {

    }

    override fun initData(savedInstanceState: Bundle?) {
        val relCooling: RelativeLayout = findViewById(R.id.rl_cooling)
        StatusBarUtil.setPaddingSmart(this, relCooling)
        // Gives the elapsed milliseconds since the last saved cooling. The limit is 30 * 60 * 1000
        // = 1,800,000 ms.
        if ((Date().time - PowerPrefs.getLong("start_cooling_time")) < (30 * 60 * 1000)
        ) {//30分钟内冷却过一次就不用再次降温
            val alScan: RelativeLayout = findViewById(R.id.al_scan)
            alScan.visibility = View.GONE
            val lavCooling: LottieAnimationView = findViewById(R.id.lav_cooling)
            lavCooling.visibility = View.VISIBLE
            val tvCoolingOne: TextView = findViewById<TextView>(R.id.tv_cooling_one)
            tvCoolingOne.visibility = View.VISIBLE
            val tvCoolingTwo: TextView = findViewById<TextView>(R.id.tv_cooling_two)
            tvCoolingTwo.visibility = View.VISIBLE
            // Stage 1 matches neither stage check in onFinish, so after 3 s it reaches the
            // PhoneChecker branch.
            startTimer(3000, 1)
        } else {
            val alScan: RelativeLayout = findViewById(R.id.al_scan)
            alScan.visibility = View.VISIBLE
            val lavCooling: LottieAnimationView = findViewById(R.id.lav_cooling)
            lavCooling.visibility = View.GONE
            val tvCoolingOne: TextView = findViewById<TextView>(R.id.tv_cooling_one)
            tvCoolingOne.visibility = View.GONE
            val tvCoolingTwo: TextView = findViewById<TextView>(R.id.tv_cooling_two)
            tvCoolingTwo.visibility = View.GONE
            startAppScan()
        }
    }

    private fun startAppScan() {
        val tvScanTip = findViewById<TextView>(R.id.tv_scan_tip)
        tvScanTip.text = "正在扫描中"
        val ryApp = findViewById<RecyclerView>(R.id.ry_app)
        ryApp.adapter = appIconAdapter
        // The adapter gets the empty list first, and the loop below fills it in place.
        appIconAdapter.setNewInstance(iconList)
        val packManager = packageManager
        val packageInfos = packManager.getInstalledPackages(0)
        for (packageInfo in packageInfos) {
            // Skips any package whose flags include FLAG_SYSTEM.
            if ((packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue
            }
            val drawable = packageInfo.applicationInfo.loadIcon(packManager)
            // The size check runs before the add, so the list holds at most 24 icons.
            if (iconList.size == 24) {
                break
            }
            iconList.add(drawable)
            appIconAdapter.notifyDataSetChanged()
        }
        tvScanTip.text = "正在清理运行程序"
        val tvProgress = findViewById<NumberAnimTextView>(R.id.tV_scan_progress)
        tvProgress.text = "20%"
        // Stage 3 moves on to startCpuCooling after 2 s.
        startTimer(2000, 3)
    }

    private fun startCpuCooling() {
        val tvScanTip = findViewById<TextView>(R.id.tv_scan_tip)
        tvScanTip.text = "手机CPU硬件降温"
        val ryApp = findViewById<RecyclerView>(R.id.ry_app)
        ryApp.visibility = View.GONE
        val ryPhoneCpu = findViewById<RecyclerView>(R.id.ry_phone_cpu)
        ryPhoneCpu.visibility = View.VISIBLE
        // Only the first row starts complete. The other 13 are completed by the ticks of stage 2.
        cpuScanList.add(RelaxPhoneCpuScanBean("正在初始化手机内存控制程序", isComplate = true))
        cpuScanList.add(RelaxPhoneCpuScanBean("正在进行手机内存检测", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("The program began to work", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("phone menory performance test", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("Memory framents are finishing", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("Adjusting performance", isComplate = false))
        cpuScanList.add((RelaxPhoneCpuScanBean("Re acquisition memory data", isComplate = false)))
        cpuScanList.add(RelaxPhoneCpuScanBean("正在初始化显示芯片散热程序", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("正在进行显示芯片检测", isComplate = false))

        cpuScanList.add(RelaxPhoneCpuScanBean("Display chip proofreading", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("Display chip performance test", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("Test are intelligent", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("The intelligent control", isComplate = false))
        cpuScanList.add(RelaxPhoneCpuScanBean("Re read the display chip data", isComplate = false))
        val ryPhoneCpuView = findViewById<RecyclerView>(R.id.ry_phone_cpu)
        ryPhoneCpuView.adapter = phoneCpuAdapter
        phoneCpuAdapter.setNewInstance(cpuScanList)

        // A 7000 ms run with a 500 ms interval gives 14 tick slots, one per row.
        startTimer(7000, 2)
    }

    private fun startTimer(time: Long, stage: Int) {
        // This counter is local to each startTimer call, and only the stage 2 ticks change it.
        var progress = 30
        countDownTimer = object : CountDownTimer(time, 500) {
            override fun onFinish() {
                // Stops a timer that finishes while the activity is closing from starting another
                // stage or screen.
                if (isFinishing)
                    return
                if (stage == 3) {//进入到cpu降温
                    startCpuCooling()
                } else if (stage == 2) {
                    PowerPrefs.put("start_cooling_time", System.currentTimeMillis())
                    setResult(301, Intent())
                    startActivity(
                        Intent(this@RelaxPhoneCoolingActivity, RelaxPhoneColingFinshActivity::class.java)
                            .putExtra("type", 1)
                    )
                    finish()
                } else if (stage == 2) {
                    //do nothing
                } else {
                    // The finish screen with type 0 opens only when PhoneChecker invokes this
                    // callback.
                    PhoneChecker.check(this@RelaxPhoneCoolingActivity) {
                        startActivity(
                            Intent(this@RelaxPhoneCoolingActivity, RelaxPhoneColingFinshActivity::class.java)
                                .putExtra("type", 0)
                        )
                        finish()
                    }
                }

            }

            override fun onTick(millisUntilFinished: Long) {
                if (stage == 2) {//CPU降温阶段每500毫秒完成一项检测
                    // Maps the time left to a row. For example, 4,990 ms left gives 4990 / 500 =
                    // 9, so index is 14 - 9 = 5. Ticks very close to the end give 14, which the
                    // guard below skips.
                    val index: Int = (14 - (millisUntilFinished / 500)).toInt()
                    if (index < 14) {
                        cpuScanList[index].isComplate = true
                        phoneCpuAdapter.notifyItemChanged(index)
                        findViewById<RecyclerView>(R.id.ry_phone_cpu).smoothScrollToPosition(index)
                        // Rows 3 and 6 set fixed values of 25% and 30%. Each row above 6 adds 10,
                        // so row 7 shows 40%, and if rows 7 to 13 each get a tick the text ends at
                        // 100%.
                        when (index) {
                            3 -> {
                                findViewById<NumberAnimTextView>(R.id.tV_scan_progress).text = "25%"
                            }

                            6 -> {
                                findViewById<NumberAnimTextView>(R.id.tV_scan_progress).text = "30%"
                            }

                            else -> {
                                if (index > 6) {
                                    progress += 10
                                    findViewById<NumberAnimTextView>(R.id.tV_scan_progress).text =
                                        progress.toString() + "%"
                                }
                            }
                        }
                    }
                }
            }
        }.apply { start() }
    }
}
