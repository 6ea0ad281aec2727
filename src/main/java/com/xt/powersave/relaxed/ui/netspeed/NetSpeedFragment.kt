/*
 * Runs a network speed test from a fragment: tapping start checks connectivity, sets animated
 * number ranges, and starts a SpeedTestTask whose result LiveData feeds handleEvent. Each step
 * event updates the shown delay and speed and a NetSpeedRecord that tracks delay, maximum and
 * average. The average step ends the test: a delayed runnable on the shared handler copies the
 * on-screen values into a NetSpeedBean, adds it to history, resets the views and opens the finish
 * screen. onDestroy clears the handler, so a pending save is dropped once the fragment is
 * destroyed.
 */
package com.xt.powersave.relaxed.ui.netspeed

import android.os.Handler
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.RelaxACConfig
import com.xt.powersave.relaxed.ui.base.BaseRelaxFragment
import com.xt.powersave.relaxed.ui.netspeed.speedtest.SizeUtils
import com.xt.powersave.relaxed.ui.netspeed.speed.SpeedTestStepInfo
import com.xt.powersave.relaxed.ui.netspeed.speedtest.bean.NetSpeedRecord
import com.xt.powersave.relaxed.ui.netspeed.speedtest.viewmodel.SpeedTestTask
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.DeviceUtils
import com.xt.powersave.relaxed.util.NetworkUtils
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.util.ToastUtil
import kotlinx.android.synthetic.main.fragment_net_speed.*
import org.jetbrains.anko.support.v4.startActivity
import java.text.SimpleDateFormat
import java.util.Date

class NetSpeedFragment : BaseRelaxFragment() {

    /**
     * Created fresh for each test in startSpeedTest; handleEvent dereferences it with !!, so step
     * events must only arrive after startSpeedTest has run.
     */
    private var speedRecord: NetSpeedRecord? = null
    /**
     * The no-argument Handler uses the looper of the constructing thread, so delayed work runs on
     * that thread and can touch views.
     */
    private val handler = Handler()
    private var viewModel: SpeedTestTask? = null


    override fun getLayoutId(): Int {
        return R.layout.fragment_net_speed
    }

    override fun initView() {

    }

    override fun initData() {
        StatusBarUtil.setPaddingSmart(requireActivity(),rl_main_top)
        ActionHost.bind(tv_start,object : ActionHost.ActionCallback{
            override fun onAction() {
                if (!NetworkUtils.isNetworkAvailable()){
                    ToastUtil.show("当前无网络，请连接网络")
                    return
                }
                // The button label doubles as the running flag: it only matches the idle text that
                // resetViews sets, so taps during a test do nothing until the views are reset.
                if (tv_start.text == "开始测速"){
                    tv_start.text = "测速中..."
                    startSpeedTest()
                }

            }
        })

        ActionHost.bind(iv_history,object : ActionHost.ActionCallback{
            override fun onAction() {

                startActivity<NetSpeedHistoryActivity>()
            }
        })

        // Puts every field into its idle state, including the label that the start check above
        // compares against.
        resetViews()
    }

    private fun resetViews() {
        tv_wifi_name.text = RelaxACConfig.getInstance().getWifiName()
        tv_speed.text = "0"
        tv_down_speed.text = "0"
        tv_up_speed.text = "0"
        tv_nds.text = "0"
        tv_start.text = "开始测速"
    }


    private fun startSpeedTest() {

        tv_nds.setNumberRange("10","20")
        tv_nds.duration = 2000
        tv_up_speed.setNumberRange("1.00","20.00")
        tv_up_speed.duration = 2000
        tv_down_speed.setNumberRange("1","20")
        tv_down_speed.duration = 2000



        // The provider returns the same SpeedTestTask for this fragment on every call, so later
        // tests reuse one task.
        viewModel = ViewModelProviders.of(this).get(SpeedTestTask::class.java)

        viewModel!!.startTest()
        speedRecord = NetSpeedRecord()

        // The observer is bound to this fragment's lifecycle, so events are delivered only while
        // it is at least started.
        viewModel!!.resultLiveData.observe(this, Observer<SpeedTestStepInfo >{ handleEvent(it) })

    }

    private fun handleEvent(event: SpeedTestStepInfo?) {
        if (event == null) {
            return
        }

        when (event.stepType) {
            // Finished: keep the average, then save and open the result screen
            SpeedTestStepInfo.STEP_TYPE_AVERAGE_SPEED -> {
                speedRecord!!.setAverageSpeed(event.data)
                // Waits 500 ms, then drops any other pending callbacks before saving.
                handler.postDelayed({
                    handler.removeCallbacksAndMessages(null)
                    ToastUtil.show("测速完成")

                    // Filled from the TextViews, so history stores the formatted text last shown
                    // rather than the raw numbers held in speedRecord.
                    val  record = NetSpeedBean()
                    record.setWifiName(tv_wifi_name.text.toString())
                    record.setUpSpeed(tv_up_speed.text.toString())
                    record.setDownSpeed(tv_down_speed.text.toString())
                    record.setNds(tv_nds.text.toString())
                    record.setDeviceModel(DeviceUtils.getModel())
                    record.setCreateTime(formatDate(Date(),"yyyy-MM-dd HH:mm"))
                    NetSpeedHistoryUtils.addNetSpeed(record)

                    resetViews()

                    startActivity<NetSpeedFinishActivity>(Pair("netspeetbean", record))

                }, 500)
            }

            // Network delay
            SpeedTestStepInfo.STEP_TYPE_NET_DELAY -> {
                // A non-positive delay shows a zero placeholder and is stored as -1.
                if (event.data > 0) {
                    tv_nds.text = ""+event.data
                    speedRecord!!.setNetDelay(event.data)
                } else {
                    tv_nds.text = "0.00"
                    speedRecord!!.setNetDelay(-1)
                }
            }
            // Current speed
            SpeedTestStepInfo.STEP_TYPE_CURRENT_SPEED -> {
                // The same formatted value is written to the overall, download and upload fields.
                val sizeEntry = SizeUtils.formartkbSize(event.data.toLong())
                tv_speed.text = SizeUtils.formatDouble(sizeEntry.value)
                tv_down_speed.text = SizeUtils.formatDouble(sizeEntry.value)
                tv_up_speed.text = SizeUtils.formatDouble(sizeEntry.value)

                // Keeps the running maximum of all current-speed events in this test.
                if (event.data > speedRecord!!.getMaxSpeed()) {
                    speedRecord!!.setMaxSpeed(event.data)
                }
                // Parses the formatted string back to a float, so formatDouble's output must be a
                // plain number.
                RelaxACConfig.getInstance().setLastSpeed(SizeUtils.formatDouble(sizeEntry.value).toFloat())

            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refreshes the Wi-Fi name each time the fragment becomes visible again.
        if (!hidden){
            tv_wifi_name.text = RelaxACConfig.getInstance().getWifiName()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }


    fun formatDate(date: Date, format: String): String {
        // A new formatter per call in the default locale; the save step's "yyyy-MM-dd HH:mm"
        // pattern yields the date plus hours and minutes.
        val simpleDateFormat = SimpleDateFormat(format)
        return simpleDateFormat.format(date)
    }



}
