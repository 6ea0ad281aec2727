/*
 * Builds the profile screen, wiring each row through ActionHost to an analytics event and a web
 * agreement page, another activity, the update check, or a chain of dialogs. The consent toggle
 * mirrors and writes RelaxACConfig's accepted flag. The logout chain uses two ConfirmDialogs, and
 * it and the unregister dialog both end in a toast and an exitRunnable delayed by 3 seconds. That
 * runnable clears consent and finishes every activity. CheckUpdateClick shares state with this
 * fragment through the internal job and updateDialog fields, and onDestroy cancels that job.
 */
package com.xt.powersave.relaxed.ui.mine

import android.os.Handler
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.umeng.analytics.MobclickAgent
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.agreement.RelaxACConfig
import com.xt.powersave.relaxed.dialog.ConfirmDialog
import com.xt.powersave.relaxed.dialog.UnregisterDialog
import com.xt.powersave.relaxed.dialog.UpdateDialog
import com.xt.powersave.relaxed.ui.base.BaseRelaxFragment
import com.xt.powersave.relaxed.ui.web.RelaxWebHelper
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.ActivityCollector
import com.xt.powersave.relaxed.util.AppVersionUtil
import kotlinx.coroutines.Job
import org.jetbrains.anko.startActivity

class MineFragment : BaseRelaxFragment() {

    override fun getLayoutId() = R.layout.zh_activity_me
    override fun initView() {
        requireView().findViewById<TextView>(R.id.tv_version).text = "V ${AppVersionUtil.getVersionName()}"
        // The selected state starts from the stored consent flag, so the toggle shows what was
        // saved.
        requireView().findViewById<ImageButton>(R.id.iv_check).isSelected = RelaxACConfig.getInstance().isAccepted()
        ActionHost.bind(requireView().findViewById(R.id.iv_check)) {
            // The button is flipped first and then persisted, so the saved value always equals the
            // button's new state.
            requireView().findViewById<ImageButton>(R.id.iv_check).isSelected = !requireView().findViewById<ImageButton>(R.id.iv_check).isSelected
            RelaxACConfig.getInstance().setAccepted(requireView().findViewById<ImageButton>(R.id.iv_check).isSelected)
        }
        ActionHost.bind(requireView().findViewById(R.id.rl_update1), CheckUpdateClick(this))
        ActionHost.bind(requireView().findViewById(R.id.rl_invite1), object : ActionHost.ActionCallback {
            override fun onAction() {
                MobclickAgent.onEvent(requireContext(),"xhys")
                RelaxWebHelper.showAgreementPage(requireContext(), "user_agreement", "用户协议", 1)
            }
        })
        ActionHost.bind(requireView().findViewById(R.id.rl_gywm), object : ActionHost.ActionCallback {
            override fun onAction() {
                MobclickAgent.onEvent(requireContext(),"gywm")
                requireActivity().startActivity<RelaxAboutUsActivity>()
            }
        })
        ActionHost.bind(requireView().findViewById(R.id.rl_yjfk), object : ActionHost.ActionCallback {
            override fun onAction() {
                MobclickAgent.onEvent(requireContext(),"yjfk")
                requireActivity().startActivity<RelaxFeedbackActivity>()
            }
        })
        ActionHost.bind(requireView().findViewById(R.id.rl_ys), object : ActionHost.ActionCallback {
            override fun onAction() {
                MobclickAgent.onEvent(requireContext(),"ysxy")
                RelaxWebHelper.showAgreementPage(requireContext(), "privacy_agreement", "隐私政策", 1)
            }
        })

        ActionHost.bind(requireView().findViewById(R.id.rl_sdk)) {
            RelaxWebHelper.showAgreementPage(requireContext(), "sdk_list_agreement", "第三方SDK列表", 1)
        }
        ActionHost.bind(requireView().findViewById(R.id.rl_detailed)) {
            RelaxWebHelper.showAgreementPage(requireContext(), "detailed_list_agreement", "收集个人信息明示清单", 1)
        }
        ActionHost.bind(requireView().findViewById(R.id.rl_account_unregist), object : ActionHost.ActionCallback {
            override fun onAction() {
                // The dialog is built once and reused, but its callback is set again on each tap.
                // Confirming opens the second-step dialog through showCancelDialog.
                if (logoutDialog == null) {
                    logoutDialog = ConfirmDialog(requireContext(), 0)
                }
                logoutDialog?.setCallback(object : ConfirmDialog.Callback {
                    override fun onClick() {
                        showCancelDialog()
                    }
                })
                logoutDialog?.show()
            }
        })
        ActionHost.bind(requireView().findViewById(R.id.rl_delete_user), object : ActionHost.ActionCallback {
            override fun onAction() {
                if (unregisterDialog == null) {
                    unregisterDialog = UnregisterDialog(requireActivity())
                }
                unregisterDialog?.setCallback(object : UnregisterDialog.Callback {
                    override fun onClick() {
                        Toast.makeText(requireContext(), "已撤销协议，3s后将自动退出应用", Toast.LENGTH_SHORT)
                            .show()
                        // The toast appears first, and exitRunnable runs 3000 ms later on handler.
                        handler.postDelayed(exitRunnable, 3000L)
                    }
                })
                unregisterDialog?.show()
            }
        })
    }

    override fun initData() {
    }

    internal var cancelDialog: ConfirmDialog? = null
    internal var logoutDialog: ConfirmDialog? = null
    /**
     * updateDialog and job are internal so that CheckUpdateClick can store its dialog and
     * coroutine here.
     */
    internal var updateDialog: UpdateDialog? = null
    internal var job: Job? = null
    /**
     * This handler is bound to the main looper, and its queue is cleared in both onDestroy and
     * exitRunnable.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This is the second step of the logout chain, reached only from the logoutDialog callback.
     * Like that dialog, it is created once and its callback is reassigned on each call.
     */
    fun showCancelDialog() {
        if (cancelDialog == null) {
            cancelDialog = ConfirmDialog(requireActivity(), 1)
        }
        cancelDialog?.setCallback(object : ConfirmDialog.Callback {
            override fun onClick() {
                Toast.makeText(requireContext(), "已注销，3s后将自动退出应用", Toast.LENGTH_SHORT).show()
                handler.postDelayed(exitRunnable, 3000L)
            }
        })
        cancelDialog?.show()
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment. onDestroy
     * does not clear it, so a pending exit still runs after the fragment is destroyed.
     */
    private val handler = Handler()
    private val exitRunnable = Runnable {
        // Both queues are cleared first, which drops a second exit posted by a repeated confirm,
        // so the finishing steps run once.
        handler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        // Consent is reset in both RelaxACConfig and Agreement before the activities held by
        // ActivityCollector are finished.
        RelaxACConfig.getInstance().setAccepted(false)
        Agreement.agreed = false
        ActivityCollector.getInstance().finishAll()
    }

    /**
     * Cancelling job stops CheckUpdateClick's coroutine. The resulting CancellationException is
     * ignored there, so no failure toast follows.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        job?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * This dialog is created on the first tap of the delete row and reused after that.
     */
    private var unregisterDialog: UnregisterDialog? = null
}
