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
import com.xt.powersave.relaxed.apix.RelaxRetrofitClient
import com.xt.powersave.relaxed.bean.RelaxUpdateInfoBean
import com.xt.powersave.relaxed.bean.RelaxUpdateRequest
import com.xt.powersave.relaxed.dlog.RelaxDeleteUserDialog
import com.xt.powersave.relaxed.dlog.RelaxNewVersionDialog
import com.xt.powersave.relaxed.dlog.RelaxUnRegistAccountDialog
import com.xt.powersave.relaxed.config.RelaxACConfig
import com.xt.powersave.relaxed.config.RelaxSwitchConfig
import com.xt.powersave.relaxed.ext.RelaxClickUtils
import com.xt.powersave.relaxed.ui.base.BaseRelaxFragment
import com.xt.powersave.relaxed.ui.web.RelaxWebHelper
import com.xt.powersave.relaxed.util.ActivityUtil
import com.xt.powersave.relaxed.util.RelaxAppSizeUtils
import com.xt.powersave.relaxed.util.RelaxAppUtils
import com.xt.powersave.relaxed.util.RelaxChannelUtil
import com.xt.powersave.relaxed.util.RelaxRxUtils
import com.xt.powersave.relaxed.util.RelaxToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class RelaxMineFragment : BaseRelaxFragment() {
    var YJDeleteUserDialog: RelaxDeleteUserDialog? = null
    var YJUnRegistAccountDialog: RelaxUnRegistAccountDialog? = null
    private var YJUnRegistAccountDialogTwo: RelaxUnRegistAccountDialog? = null
    var launch1: Job? = null
    private var versionDialogYJD: RelaxNewVersionDialog? =
        null
    /**
     * Bound to the main looper. Only this handler is cleared in onDestroy.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Takes the looper of the thread that builds the fragment. The delayed exit task is posted
     * here.
     */
    var handler = Handler()

    /**
     * Runs 3 s after the user confirms account deletion or revocation. It clears pending work on
     * both handlers first, so nothing queued can run after the exit starts. It then turns off both
     * config flags and closes every activity in the stack.
     */
    val mGoUnlockTask = Runnable {
        handler.removeCallbacksAndMessages(null)
        mHandler.removeCallbacksAndMessages(null)

        RelaxACConfig.getInstance().setCheckEnabled(false)
        RelaxSwitchConfig.setEnabled(false)
        ActivityUtil.getInstance().popAllActivity()
    }

    override fun initView() {

        requireView().findViewById<TextView>(R.id.tv_version).text =
            "V " + RelaxAppUtils.getAppVersionName()


        // Start the toggle from the stored value, so the icon matches the saved setting.
        requireView().findViewById<ImageButton>(R.id.iv_check).isSelected =
            RelaxACConfig.getInstance().isCheckEnabled


        // The selected state is the source of truth: flip it, then save the new value.
        RelaxClickUtils.setOnClick(requireView().findViewById<ImageButton>(R.id.iv_check)) {
            requireView().findViewById<ImageButton>(R.id.iv_check).isSelected =
                !requireView().findViewById<ImageButton>(R.id.iv_check).isSelected
            RelaxACConfig.getInstance()
                .setCheckEnabled(requireView().findViewById<ImageButton>(R.id.iv_check).isSelected)
        }


        RelaxRxUtils.doubleClick(
            requireView().findViewById<RelativeLayout>(R.id.rl_update1),
            object : RelaxRxUtils.OnEvent {
                override fun onEventClick() {


                    MobclickAgent.onEvent(
                        requireContext(), "jcgx"
                    )

                    val request = RelaxUpdateRequest()
                    request.appSource = "qssdgj"
                    request.channelName = RelaxChannelUtil.getChannel(requireActivity())
                    request.configKey = "version_message_info"

                    // Runs on Main, so the toasts and the dialog can touch the UI directly. The
                    // Job is kept in launch1.
                    launch1 = CoroutineScope(Dispatchers.Main).launch {
                        try {
                            val result =
                                RelaxRetrofitClient(2).getService().getUpdate(request)
                            // Every failure path shows the same "already latest" toast: a non-200
                            // code, missing data, an empty configValue, status other than 1, or an
                            // exception.
                            if (result?.code == 200 && result.data != null) {
                                if (!result.data.configValue.isNullOrEmpty()) {

                                    val YJUpdateInfoData: RelaxUpdateInfoBean? =
                                        Gson().fromJson(
                                            result.data.configValue,
                                            RelaxUpdateInfoBean::class.java
                                        )
                                    // status == 1 with a null versionId shows nothing at all, not
                                    // even the toast.
                                    if (result.data.status == 1) {


                                        if (YJUpdateInfoData?.versionId != null) {
                                            // The dialog opens only when isUpdata returns true for
                                            // the installed and remote version names.
                                            if (RelaxAppSizeUtils.isUpdata(
                                                    RelaxAppUtils.getAppVersionName(),
                                                    YJUpdateInfoData.versionId!!
                                                )
                                            ) {
                                                // If versionBody, downloadUrl or mustUpdate is null,
                                                // the !! throws here. The catch block then shows the
                                                // "already latest" toast.
                                                versionDialogYJD = RelaxNewVersionDialog(
                                                    requireActivity(),
                                                    YJUpdateInfoData.versionId!!,
                                                    YJUpdateInfoData.versionBody!!,
                                                    YJUpdateInfoData.downloadUrl!!,
                                                    YJUpdateInfoData.mustUpdate!!
                                                )
                                                versionDialogYJD?.show()
                                            } else RelaxToastUtils.showShort("您已是最新版本")
                                        }
                                    } else RelaxToastUtils.showShort("您已是最新版本")
                                } else RelaxToastUtils.showShort("您已是最新版本")
                            } else RelaxToastUtils.showShort("您已是最新版本")
                        } catch (e: Exception) {
                            // Exceptions from the network call and from JSON parsing also end
                            // here.
                            RelaxToastUtils.showShort("您已是最新版本")
                        }
                    }


                }
            })



        RelaxRxUtils.doubleClick(
            requireView().findViewById<RelativeLayout>(R.id.rl_invite1),
            object : RelaxRxUtils.OnEvent {
                override fun onEventClick() {
                    MobclickAgent.onEvent(
                        requireContext(), "xhys"
                    )

                    RelaxWebHelper.showWeb1(
                        requireContext(),
                        "user_agreement",
                        "用户协议"
                    )
                }
            })


        //关于我们
        RelaxRxUtils.doubleClick(
            requireView().findViewById(R.id.rl_gywm),
            object : RelaxRxUtils.OnEvent {
                override fun onEventClick() {
                    MobclickAgent.onEvent(
                        requireContext(), "gywm"
                    )

                    requireActivity().startActivity<RelaxAboutUsActivity>()
                }
            })

        //意见反馈
        RelaxRxUtils.doubleClick(
            requireView().findViewById(R.id.rl_yjfk),
            object : RelaxRxUtils.OnEvent {
                override fun onEventClick() {
                    MobclickAgent.onEvent(
                        requireContext(), "yjfk"
                    )
                    requireActivity().startActivity<RelaxFeedbackActivity>()
                }
            })





        RelaxRxUtils.doubleClick(
            requireView().findViewById(R.id.rl_ys),
            object : RelaxRxUtils.OnEvent {
                override fun onEventClick() {
                    MobclickAgent.onEvent(
                        requireContext(), "ysxy"
                    )
                    RelaxWebHelper.showWeb1(
                        requireContext(),
                        "privacy_agreement",
                        "隐私政策"
                    )
                }
            })

        //注销账户
        RelaxRxUtils.doubleClick(
            requireView().findViewById<RelativeLayout>(R.id.rl_account_unregist),
            object : RelaxRxUtils.OnEvent {
                // Account removal takes two confirmations. This dialog uses mode 0, and agreeing
                // opens the mode 1 dialog in showUnRegistAccoutTwo.
                override fun onEventClick() {
                    // The dialog is created once and reused. The listener is set again on every
                    // click.
                    if (YJUnRegistAccountDialog == null) {
                        YJUnRegistAccountDialog = RelaxUnRegistAccountDialog(requireContext(), 0)
                    }
                    YJUnRegistAccountDialog?.setSurekListen(object :
                        RelaxUnRegistAccountDialog.OnClickListen {
                        override fun onClickAgree() {
                            showUnRegistAccoutTwo()
                        }

                    })
                    YJUnRegistAccountDialog?.show()
                }
            })

        RelaxRxUtils.doubleClick(
            requireView().findViewById<RelativeLayout>(R.id.rl_sdk),
            object : RelaxRxUtils.OnEvent {
                override fun onEventClick() {
                    RelaxWebHelper.showWeb1(
                        requireContext(),
                        "sdk_list_agreement",
                        "第三方SDK列表"
                    )
                }
            })

        RelaxRxUtils.doubleClick(
            requireView().findViewById<RelativeLayout>(R.id.rl_detailed),
            object : RelaxRxUtils.OnEvent {
                override fun onEventClick() {
                    RelaxWebHelper.showWeb1(
                        requireContext(),
                        "detailed_list_agreement",
                        "收集个人信息明示清单"
                    )
                }
            })


        RelaxRxUtils.doubleClick(
            requireView().findViewById<RelativeLayout>(R.id.rl_delete_user),
            object : RelaxRxUtils.OnEvent {
                override fun onEventClick() {
                    // Created lazily and reused across clicks.
                    if (YJDeleteUserDialog == null) {
                        YJDeleteUserDialog = RelaxDeleteUserDialog(requireActivity())
                    }
                    YJDeleteUserDialog?.setSureListen(object :
                        RelaxDeleteUserDialog.OnClickListen {
                        override fun onClickSure() {
                            Toast.makeText(
                                requireContext(),
                                "已撤销协议，3s后将自动退出应用",
                                Toast.LENGTH_SHORT
                            ).show()

                            // 3 * 1000 ms = 3 s, which matches the delay promised in the toast.
                            handler.postDelayed(mGoUnlockTask, 3 * 1000)
                        }

                    })
                    YJDeleteUserDialog?.show()
                }
            })
    }


    /**
     * Second confirmation step. Agreeing shows a toast and starts the same 3 s exit as revoking
     * the agreement.
     */
    fun showUnRegistAccoutTwo() {
        if (YJUnRegistAccountDialogTwo == null) {
            YJUnRegistAccountDialogTwo =
                RelaxUnRegistAccountDialog(requireActivity(), 1)
        }
        YJUnRegistAccountDialogTwo?.setSurekListen(object :
            RelaxUnRegistAccountDialog.OnClickListen {
            override fun onClickAgree() {

                Toast.makeText(
                    requireContext(),
                    "已注销，3s后将自动退出应用",
                    Toast.LENGTH_SHORT
                )
                    .show()
                // This uses the same task and delay as the revocation path, so both flows end the
                // same way.
                handler.postDelayed(mGoUnlockTask, 3 * 1000)
            }

        })
        YJUnRegistAccountDialogTwo?.show()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops anything still queued on mHandler once the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun initData() {
    }

    override fun setLayoutResId(): Int {
        return R.layout.zh_activity_me

    }


}
