/*
 * Runs the launch screen: it refreshes agreement links in the background, requires the user's
 * agreement, then opens the main screen after a fixed delay. If agreement was given earlier, the
 * jump is scheduled at once. Otherwise only the dialog's agree path records agreement, initializes
 * the SDKs and schedules the jump. The pending jump is dropped in onDestroy.
 */
package com.xt.powersave.relaxed.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.apix.RelaxApiClientBuilder
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.ui.MainActivity
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.ChannelUtils
import com.xt.powersave.relaxed.util.PowerPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivityZs : BaseRelaxActivity() {

    /**
     * Posts the delayed jump. Every callback it holds is removed in onDestroy.
     */
    private val handler = Handler()
    private var index = 0
    private val jumpRunnable = object : Runnable { override fun run() { startMainActivity(index) } }

    override fun initData(bundle: Bundle?) {
        getAgreementList()
        if (Agreement.agreed) {
            scheduleJump()
        } else {
            RelaxAgreementDialog.showAgreementDialog(this, object : RelaxAgreementDialog.AgreementCallBack {
                override fun onAgree() { Agreement.agreed = true; initApplication(); scheduleJump() }
                // Declining closes the splash without scheduling, so the main screen is never
                // opened.
                override fun onDisagree() { finish() }
            })
        }
    }

    override fun initView() {
    }

    override fun getLayoutId() = R.layout.zh_activity_splash

    private fun getAgreementList() {
        // For this channel the four links are fixed values stored directly, and no request is
        // made.
        if (ChannelUtils.getChannel(this) == "baidu") {
            PowerPrefs.put("privacy_agreement", "https://policy.example/protocol-config/app/privacy.html")
            PowerPrefs.put("user_agreement", "https://policy.example/protocol-config/app/user.html")
            PowerPrefs.put("sdk_list_agreement", "https://common.example/protocol-config/comm/sdk-list.html")
            PowerPrefs.put("detailed_list_agreement", "https://common.example/protocol-config/comm/detailed-list.html")
            return
        }
        // Launched without waiting, so the jump is scheduled whether or not the fetch finishes.
        // Any exception is swallowed, and stored links stay as they were.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = RelaxApiClientBuilder(2).build().fetchAgreementConfig()
                if (result.code == 200 && result.data != null) {
                    // Each item's protocolType picks the key: 1 privacy, 2 user, 7 SDK list, 8
                    // detailed list. Other types and null items are skipped.
                    result.data.forEach { item ->
                        if (item?.protocolType == 1) PowerPrefs.put("privacy_agreement", item.protocolUrl)
                        if (item?.protocolType == 2) PowerPrefs.put("user_agreement", item.protocolUrl)
                        if (item?.protocolType == 7) PowerPrefs.put("sdk_list_agreement", item.protocolUrl)
                        if (item?.protocolType == 8) PowerPrefs.put("detailed_list_agreement", item.protocolUrl)
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    private fun initApplication() {
        val application = RelaxMyApplication.appContext() as RelaxMyApplication
        application.initSdk()
    }

    /**
     * 读取 index 并延迟跳转主页
     */
    fun scheduleJump() {
        index = intent.getIntExtra("index", 0)
        handler.postDelayed(jumpRunnable,3000)
    }

    private fun startMainActivity(index:Int) {
        val intent = Intent(this@SplashActivityZs, MainActivity::class.java)
        intent.putExtra("tag", "splash")
        intent.putExtra("index", index)
        intent.putExtra("fromTag",1)
        // If a MainActivity already exists in the task, the activities above it are cleared.
        // finish() then removes the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending jump from starting the main screen after the user leaves during the 3000
        // ms wait.
        handler.removeCallbacksAndMessages(null)
    }

}
