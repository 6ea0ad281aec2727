/*
 * Lets the user pick one of four power modes and applies it by writing system settings and
 * PowerPrefs values. A tap calls onModeChosen, which goes through checkWriteSettings and then
 * PhoneChecker.check before any mode work runs. Mode 1 opens RelaxModeCustomActivity, and mode 1
 * is saved only when that screen returns. Modes 2 to 4 show a ModeSelectDialog whose chosen mode
 * goes to saveModeSettings. The stored "mode_type" value is shared state that refreshModeViews
 * reads to mark the selected mode image, and pendingAction carries the requested step across the
 * trip to the system write-settings screen.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.widget.ImageView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.ui.base.BaseRelaxFragment
import com.xt.powersave.relaxed.dialog.ModeSelectDialog
import com.xt.powersave.relaxed.dialog.PermissionDialog
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ToastUtil

class PowerModeFragment : BaseRelaxFragment() {
    override fun getLayoutId(): Int {
        return R.layout.zh_fragment_mode
    }

    override fun initView() {
        // Each row passes a fixed number to onModeChosen: ll_mode1 through ll_mode4 map to modes 1
        // through 4.
        ActionHost.bind(requireView().findViewById(R.id.ll_mode1), object : ActionHost.ActionCallback {
            override fun onAction() {
                onModeChosen(1)
            }
        })

        ActionHost.bind(requireView().findViewById(R.id.ll_mode2), object : ActionHost.ActionCallback {
            override fun onAction() {
                onModeChosen(2)
            }
        })

        ActionHost.bind(requireView().findViewById(R.id.ll_mode3), object : ActionHost.ActionCallback {
            override fun onAction() {
                onModeChosen(3)
            }
        })

        ActionHost.bind(requireView().findViewById(R.id.ll_mode4), object : ActionHost.ActionCallback {
            override fun onAction() {
                onModeChosen(4)
            }
        })

        // Refreshing here makes the images match the saved mode_type as soon as the view is built.
        refreshModeViews()
        onModeReady()
    }

    // Called after the view is set up and after returning from the permission or custom screens; does nothing here
    fun onModeReady() {
    }

    override fun initData() {
    }

    /**
     * Overwritten on every checkWriteSettings call, even when permission is already held. It is
     * replayed only from a 999 result, so a canceled dialog leaves it stored but unused.
     */
    private var pendingAction: (() -> Unit)? = null
    private val writeSettingsPermissions = arrayOf("android.permission.WRITE_SETTINGS")

    /**
     * If canWrite is already true, the action runs at once. Otherwise the work is deferred until
     * the user grants the permission in system settings and returns with request code 999.
     */
    private fun checkWriteSettings(action: (() -> Unit)?) {
        pendingAction = action
        if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
            action?.invoke()
        } else {
            // 弹窗，询问是否去授予该权限
            val dialog = PermissionDialog(requireActivity())
            dialog.setListener(object : PermissionDialog.Listener {
                override fun onConfirm() {
                    // 进入系统设置界面
                    val intent = Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + requireActivity().packageName)
                    )
                    // Request code 999 routes the return from the system screen to the branch in
                    // onActivityResult that checks canWrite again.
                    startActivityForResult(intent, 999)
                }

                override fun onCancel() {
                }
            })
            dialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the permission return and the custom-screen return call onModeReady before their
        // own handling.
        if (requestCode == 999 || requestCode == 1002) {
            onModeReady()
        }
        if (requestCode == 999) {
            // The outcome is decided by querying canWrite again, not by resultCode. For example, a
            // user who grants the permission and presses back gets the stored PhoneChecker step
            // for the tapped mode.
            if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
                pendingAction?.invoke()
            } else {
                ToastUtil.show("此功能需要开启权限才可使用")
            }
        } else if (requestCode == 1002) {
            // 自定义完成，设置模式
            saveModeSettings(1)
        }
    }

    /**
     * Any mode outside 1 to 4 does nothing. For mode 1, the custom screen is opened with 1002, and
     * saveModeSettings(1) runs on any return from it, whatever the resultCode.
     */
    private fun onModeChosen(mode: Int) {
        if (mode == 1) {
            // 进入自定义
            checkWriteSettings {
                PhoneChecker.check(requireActivity()) {
                    startActivityForResult(Intent(requireActivity(), RelaxModeCustomActivity::class.java), 1002)
                }
            }
        } else if (mode == 2 || mode == 3 || mode == 4) {
            checkWriteSettings {
                PhoneChecker.check(requireActivity()) {
                    // The dialog is given the tapped mode, but the value saved is whatever the
                    // listener reports, because its parameter shadows the outer mode.
                    val dialog = ModeSelectDialog(requireActivity(), mode)
                    dialog.setListener(object : ModeSelectDialog.Listener {
                        override fun onModeSelected(mode: Int) {
                            saveModeSettings(mode)
                        }
                    })
                    dialog.show()
                }
            }
        }
    }

    /**
     * mode_type is stored before any branch runs, so mode 1 matches no branch and only updates the
     * stored mode and the images. Modes 2 and 3 differ only in "shock" (true versus false). Mode 4
     * also switches brightness to manual and sets "light_level" to 0 instead of 4.
     */
    private fun saveModeSettings(mode: Int) {
        PowerPrefs.put("mode_type", mode)
        when (mode) {
            2 -> {
                Settings.System.putInt(requireActivity().contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                PowerPrefs.put("light_level", 4)
                PowerPrefs.put("shock", true)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                Settings.System.putInt(requireActivity().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                PowerPrefs.put("screen_rotation", false)
                val lm = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // When the GPS provider is on, the location source settings screen opens with
                // request code 1001. onActivityResult has no branch for 1001, so nothing runs when
                // the user comes back.
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(intent, 1001)
                }

            }
            3 -> {
                Settings.System.putInt(requireActivity().contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                PowerPrefs.put("light_level", 4)
                PowerPrefs.put("shock", false)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                Settings.System.putInt(requireActivity().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                PowerPrefs.put("screen_rotation", false)
                val lm = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(intent, 1001)
                }
            }
            4 -> {
                // The brightness mode is switched to manual first, and then the next line writes a
                // fixed SCREEN_BRIGHTNESS value.
                Settings.System.putInt(requireActivity().contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                Settings.System.putInt(requireActivity().contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0x3F)
                PowerPrefs.put("light_level", 0)
                PowerPrefs.put("shock", false)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                Settings.System.putInt(requireActivity().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                PowerPrefs.put("screen_rotation", false)
                val lm = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(intent, 1001)
                }
            }
        }
        // This runs right after the prefs are written, so the new selection shows even if the
        // location settings screen is being opened.
        refreshModeViews()
    }

    private fun refreshModeViews() {
        // Marks the image of the saved mode as selected
        requireView().findViewById<ImageView>(R.id.image_mode1).isSelected = PowerPrefs.getInt("mode_type") == 1
        // Each line compares mode_type separately, so exactly one image is selected when it holds
        // 1 to 4, and none when it holds any other value.
        requireView().findViewById<ImageView>(R.id.image_mode2).isSelected = PowerPrefs.getInt("mode_type") == 2
        requireView().findViewById<ImageView>(R.id.image_mode3).isSelected = PowerPrefs.getInt("mode_type") == 3
        requireView().findViewById<ImageView>(R.id.image_mode4).isSelected = PowerPrefs.getInt("mode_type") == 4
    }

    /**
     * Showing a hidden fragment does not rebuild its view, so the images are refreshed on becoming
     * visible to reflect a mode_type saved meanwhile.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshModeViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
