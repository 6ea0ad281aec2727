/*
 * Builds a settings screen that shows the installed version, keeps an acceptance toggle in step
 * with RelaxACConfig, and wires each row to an analytics event plus an agreement web page, an
 * activity, an update check or a confirmation dialog. The update row starts a main-thread
 * coroutine that fetches remote config, parses its configValue JSON with Gson and shows an
 * UpdateDialog when VersionChecker reports a newer version. The account-cancel and withdraw flows
 * confirm through dialogs and then post exitRunnable on handler after 3000 ms. exitRunnable clears
 * both handlers, resets the acceptance flags and finishes the activities held by
 * ActivityCollector. onDestroy cancels the pending update job and clears mHandler.
 */
package com.xt.powersave.relaxed.ui.mine

import android.os.Handler
import android.os.Looper
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.apix.RelaxApiClientBuilder
import com.xt.powersave.relaxed.bean.RelaxUpdateInfoBean
import com.xt.powersave.relaxed.bean.RelaxUpdateRequest
import com.xt.powersave.relaxed.dialog.UnregisterDialog
import com.xt.powersave.relaxed.dialog.UpdateDialog
import com.xt.powersave.relaxed.dialog.ConfirmDialog
import com.xt.powersave.relaxed.agreement.RelaxACConfig
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.ui.base.BaseRelaxFragment
import com.xt.powersave.relaxed.ui.web.RelaxWebHelper
import com.xt.powersave.relaxed.util.ActivityCollector
import com.xt.powersave.relaxed.util.VersionChecker
import com.xt.powersave.relaxed.util.AppVersionUtil
import com.xt.powersave.relaxed.util.ChannelUtils
import com.xt.powersave.relaxed.util.ToastUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class RelaxMineFragment : BaseRelaxFragment() {
    /**
     * Each dialog is created on its first tap and reused afterwards, so its callback is set again
     * on every tap.
     */
    var YJDeleteUserDialog: UnregisterDialog? = null
    var YJUnRegistAccountDialog: ConfirmDialog? = null
    private var YJUnRegistAccountDialogTwo: ConfirmDialog? = null
    /**
     * Holds the most recent update-check job so onDestroy can cancel it; each tap on the update
     * row overwrites it.
     */
    var updateCheckJob: Job? = null
    private var versionDialogYJD: UpdateDialog? =
        null
    /**
     * Its queue is cleared both in exitRunnable and in onDestroy.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Both confirmation flows post exitRunnable here with a 3000 ms delay.
     */
    var handler = Handler()

    /**
     * Clears pending messages on both handlers first, so repeated confirmations leave no second
     * exit queued, then resets acceptance in RelaxACConfig and Agreement.agreed before finishing
     * every tracked activity.
     */
    val exitRunnable = Runnable {
        handler.removeCallbacksAndMessages(null)
        mHandler.removeCallbacksAndMessages(null)

        RelaxACConfig.getInstance().setAccepted(false)
        Agreement.agreed = false
        ActivityCollector.getInstance().finishAll()
    }

    override fun initView() {

        // Prefixes the version name, so a version name of 2.1.0 is shown as "V 2.1.0".
        requireView().findViewById<TextView>(R.id.tv_version).text =
            "V " + AppVersionUtil.getVersionName()


        // The toggle starts from the stored acceptance value each time the view is built.
        requireView().findViewById<ImageButton>(R.id.iv_check).isSelected =
            RelaxACConfig.getInstance().isAccepted()


        // A tap flips the selected state and writes the new value back, so a selected toggle
        // becomes unselected and setAccepted(false) is stored.
        ActionHost.bind(requireView().findViewById<ImageButton>(R.id.iv_check)) {
            requireView().findViewById<ImageButton>(R.id.iv_check).isSelected =
                !requireView().findViewById<ImageButton>(R.id.iv_check).isSelected
            RelaxACConfig.getInstance()
                .setAccepted(requireView().findViewById<ImageButton>(R.id.iv_check).isSelected)
        }


        ActionHost.bind(
            requireView().findViewById<RelativeLayout>(R.id.rl_update1),
            object : ActionHost.ActionCallback {
                override fun onAction() {


                    MobclickAgent.onEvent(
                        requireContext(), "jcgx"
                    )

                    // appSource, channel and configKey together select which remote config entry
                    // the backend returns.
                    val request = RelaxUpdateRequest()
                    request.appSource = "qssdgj"
                    request.channelName = ChannelUtils.getChannel(requireActivity())
                    request.configKey = "version_message_info"

                    // Runs on Main, so the toasts and the dialog can touch the UI directly. The
                    // Job is kept in updateCheckJob.
                    updateCheckJob = CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // result may be null, which the safe call on code in the next check
                            // handles.
                            val result =
                                RelaxApiClientBuilder(2).build().fetchUpdateInfo(request)
                            // A non-200 code, missing data, an empty configValue or status other
                            // than 1 shows the "already latest" toast; an exception a failure toast.
                            if (result?.code == 200 && result.data != null) {
                                if (!result.data.configValue.isNullOrEmpty()) {

                                    // Malformed JSON in configValue throws from fromJson and
                                    // reaches the catch block below.
                                    val YJUpdateInfoData: RelaxUpdateInfoBean? =
                                        Gson().fromJson(
                                            result.data.configValue,
                                            RelaxUpdateInfoBean::class.java
                                        )
                                    // status must be exactly 1 before the parsed version data is
                                    // used at all.
                                    if (result.data.status == 1) {


                                        // When versionId is null neither a dialog nor a toast is
                                        // shown.
                                        if (YJUpdateInfoData?.versionId != null) {
                                            // Compares the installed version name with the remote
                                            // versionId; only a newer remote version opens the
                                            // dialog, anything else shows the latest-version
                                            // toast.
                                            if (VersionChecker.isNewer(
                                                    AppVersionUtil.getVersionName(),
                                                    YJUpdateInfoData.versionId!!
                                                )
                                            ) {
                                                // If versionBody, downloadUrl or mustUpdate is null,
                                                // the !! throws here. The catch block then shows the
                                                // failure toast.
                                                versionDialogYJD = UpdateDialog(
                                                    requireActivity(),
                                                    YJUpdateInfoData.versionId!!,
                                                    YJUpdateInfoData.versionBody!!,
                                                    YJUpdateInfoData.downloadUrl!!,
                                                    YJUpdateInfoData.mustUpdate!!
                                                )
                                                // The reference is replaced on every successful
                                                // check that finds a newer version.
                                                versionDialogYJD?.show()
                                            } else ToastUtil.show("您已是最新版本")
                                        }
                                    } else ToastUtil.show("您已是最新版本")
                                } else ToastUtil.show("您已是最新版本")
                            } else ToastUtil.show("您已是最新版本")
                        } catch (e: Exception) {
                            // Exceptions from the network call and from JSON parsing end here; a
                            // cancelled job (the fragment is gone) shows nothing.
                            if (e !is CancellationException) ToastUtil.show("检查更新失败")
                        }
                    }


                }
            })



        // Logs its event, then opens the agreement page keyed user_agreement; every agreement page
        // in this screen passes 1 as the final argument.
        ActionHost.bind(
            requireView().findViewById<RelativeLayout>(R.id.rl_invite1),
            object : ActionHost.ActionCallback {
                override fun onAction() {
                    MobclickAgent.onEvent(
                        requireContext(), "xhys"
                    )

                    RelaxWebHelper.showAgreementPage(
                        requireContext(),
                        "user_agreement",
                        "用户协议", 1
                    )
                }
            })


        //关于我们
        ActionHost.bind(
            requireView().findViewById(R.id.rl_gywm),
            object : ActionHost.ActionCallback {
                // Logs the event before launching the activity through Anko's startActivity on the
                // host activity.
                override fun onAction() {
                    MobclickAgent.onEvent(
                        requireContext(), "gywm"
                    )

                    requireActivity().startActivity<RelaxAboutUsActivity>()
                }
            })

        //意见反馈
        ActionHost.bind(
            requireView().findViewById(R.id.rl_yjfk),
            object : ActionHost.ActionCallback {
                // Logs its event, then starts the feedback activity from the host activity.
                override fun onAction() {
                    MobclickAgent.onEvent(
                        requireContext(), "yjfk"
                    )
                    requireActivity().startActivity<RelaxFeedbackActivity>()
                }
            })





        ActionHost.bind(
            requireView().findViewById(R.id.rl_ys),
            object : ActionHost.ActionCallback {
                // Opens the agreement page keyed privacy_agreement after logging its event.
                override fun onAction() {
                    MobclickAgent.onEvent(
                        requireContext(), "ysxy"
                    )
                    RelaxWebHelper.showAgreementPage(
                        requireContext(),
                        "privacy_agreement",
                        "隐私政策", 1
                    )
                }
            })

        //注销账户
        ActionHost.bind(
            requireView().findViewById<RelativeLayout>(R.id.rl_account_unregist),
            object : ActionHost.ActionCallback {
                // Cancelling the account takes two confirmations: this dialog's callback opens the
                // second dialog through showUnRegistAccoutTwo.
                override fun onAction() {
                    if (YJUnRegistAccountDialog == null) {
                        YJUnRegistAccountDialog = ConfirmDialog(requireContext(), 0)
                    }
                    YJUnRegistAccountDialog?.setCallback(object :
                        ConfirmDialog.Callback {
                        override fun onClick() {
                            showUnRegistAccoutTwo()
                        }

                    })
                    YJUnRegistAccountDialog?.show()
                }
            })

        ActionHost.bind(
            requireView().findViewById<RelativeLayout>(R.id.rl_sdk),
            object : ActionHost.ActionCallback {
                // Unlike the rows above, this row and the next open their pages without logging an
                // analytics event.
                override fun onAction() {
                    RelaxWebHelper.showAgreementPage(
                        requireContext(),
                        "sdk_list_agreement",
                        "第三方SDK列表", 1
                    )
                }
            })

        ActionHost.bind(
            requireView().findViewById<RelativeLayout>(R.id.rl_detailed),
            object : ActionHost.ActionCallback {
                override fun onAction() {
                    RelaxWebHelper.showAgreementPage(
                        requireContext(),
                        "detailed_list_agreement",
                        "收集个人信息明示清单", 1
                    )
                }
            })


        ActionHost.bind(
            requireView().findViewById<RelativeLayout>(R.id.rl_delete_user),
            object : ActionHost.ActionCallback {
                // Withdrawing the agreement needs only this one dialog before the delayed exit.
                override fun onAction() {
                    if (YJDeleteUserDialog == null) {
                        YJDeleteUserDialog = UnregisterDialog(requireActivity())
                    }
                    YJDeleteUserDialog?.setCallback(object :
                        UnregisterDialog.Callback {
                        override fun onClick() {
                            Toast.makeText(
                                requireContext(),
                                "已撤销协议，3s后将自动退出应用",
                                Toast.LENGTH_SHORT
                            ).show()

                            // 3 * 1000 ms is 3000 ms, matching the three seconds promised in the
                            // toast.
                            handler.postDelayed(exitRunnable, 3 * 1000)
                        }

                    })
                    YJDeleteUserDialog?.show()
                }
            })
    }


    /**
     * Second confirmation of the account-cancel flow; its confirm shows a toast and posts the same
     * delayed exit as the withdraw flow.
     */
    fun showUnRegistAccoutTwo() {
        if (YJUnRegistAccountDialogTwo == null) {
            YJUnRegistAccountDialogTwo =
                ConfirmDialog(requireActivity(), 1)
        }
        YJUnRegistAccountDialogTwo?.setCallback(object :
            ConfirmDialog.Callback {
            override fun onClick() {

                Toast.makeText(
                    requireContext(),
                    "已注销，3s后将自动退出应用",
                    Toast.LENGTH_SHORT
                )
                    .show()
                // The exit runs after 3000 ms on handler.
                handler.postDelayed(exitRunnable, 3 * 1000)
            }

        })
        YJUnRegistAccountDialogTwo?.show()
    }


    /**
     * Cancelling the job makes a running check end in the catch block with a
     * CancellationException, so no toast appears after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacksAndMessages(null)
        updateCheckJob?.cancel()
    }

    /**
     * Nothing is loaded here; all setup happens in initView.
     */
    override fun initData() {
    }

    /**
     * Supplies the layout resource for this screen.
     */
    override fun getLayoutId(): Int {
        return R.layout.zh_activity_me

    }


}
