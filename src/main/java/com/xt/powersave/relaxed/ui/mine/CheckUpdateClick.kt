/*
 * Runs the update check when the bound view is tapped. It logs an analytics event and builds a
 * request carrying the channel from ChannelUtils, then fetches the update config on the main
 * dispatcher. The config's value is JSON that is parsed into RelaxUpdateInfoBean. When
 * VersionChecker reports the server's version as newer, an UpdateDialog is stored on the fragment
 * and shown. The coroutine's Job is written to MineFragment.job so that the fragment's onDestroy
 * can cancel it.
 */
package com.xt.powersave.relaxed.ui.mine

import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.xt.powersave.relaxed.apix.RelaxApiClientBuilder
import com.xt.powersave.relaxed.bean.RelaxUpdateInfoBean
import com.xt.powersave.relaxed.bean.RelaxUpdateRequest
import com.xt.powersave.relaxed.dialog.UpdateDialog
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.AppVersionUtil
import com.xt.powersave.relaxed.util.ChannelUtils
import com.xt.powersave.relaxed.util.ToastUtil
import com.xt.powersave.relaxed.util.VersionChecker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checks the server for a newer version. A failed call or an unreadable answer shows a failure
 * toast; every other path without a newer version shows the "already latest version" toast.
 */
class CheckUpdateClick(private val fragment: MineFragment) : ActionHost.ActionCallback {
    override fun onAction() {
        MobclickAgent.onEvent(fragment.requireContext(),"jcgx")
        val request = RelaxUpdateRequest().apply {
            appSource = "qssdgj"
            channelName = ChannelUtils.getChannel(fragment.requireActivity())
            configKey = "version_message_info"
        }

        // Each tap replaces fragment.job, so onDestroy cancels only the check started most
        // recently.
        fragment.job = CoroutineScope(Dispatchers.Main).launch {
            try {
                val service = RelaxApiClientBuilder(2).build()
                val result = service.fetchUpdateInfo(request)
                // The reply needs both a 200 code and a non-empty configValue. Any other reply
                // shows the latest-version toast, not the failure toast.
                if (result.code == 200 && result.data?.configValue.isNullOrEmpty().not()) {
                    // Parsing runs before the status check. Malformed JSON therefore throws and
                    // shows the failure toast even when status is not 1.
                    val info = Gson().fromJson(result.data?.configValue, RelaxUpdateInfoBean::class.java)
                    if (result.data?.status == 1) {
                        // When the parse result or its versionId is null, no toast is shown at
                        // all.
                        info?.let {
                            if (it.versionId != null) {
                                // The installed version name is passed first and the server's
                                // versionId second. Only a true result opens the dialog.
                                if (VersionChecker.isNewer(
                                        AppVersionUtil.getVersionName(),
                                        it.versionId!!
                                    )) {
                                    // A null body, URL or mustUpdate throws here. The catch below
                                    // turns that into the failure toast.
                                    fragment.updateDialog = UpdateDialog(
                                        fragment.requireActivity(),
                                        it.versionId!!,it.versionBody!!,
                                        it.downloadUrl!!,it.mustUpdate!!
                                    )
                                    fragment.updateDialog!!.show()
                                } else {
                                    ToastUtil.show("您已是最新版本")
                                }
                            }
                        }
                    } else {
                        ToastUtil.show("您已是最新版本")
                    }
                } else {
                    ToastUtil.show("您已是最新版本")
                }
            } catch (e: Exception) {
                // A cancelled job (the fragment is gone) shows nothing.
                if (e !is CancellationException) ToastUtil.show("检查更新失败")
            }
        }
    }
}
