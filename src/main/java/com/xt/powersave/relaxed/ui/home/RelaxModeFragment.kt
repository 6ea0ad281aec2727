/*
 * Lets the user pick one of four power-saving modes by tapping four rows, then applies and records
 * the choice. Each tap goes through showModeDialog, which first makes sure the app may write
 * system settings, then runs PhoneChecker.check before opening either a custom-mode activity (mode
 * 1) or a ModeSelectDialog (modes 2 to 4). The chosen mode reaches refreshData, which stores it
 * under "mode_type" in PowerPrefs, writes brightness and rotation system settings, and calls
 * refreshUI to mark the matching icon as selected. The pending action is kept in mthen so it can
 * still run after the settings screen returns.
 */
package com.xt.powersave.relaxed.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.widget.ImageView
import android.widget.LinearLayout

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.dialog.ModeSelectDialog
import com.xt.powersave.relaxed.dialog.PermissionDialog
import com.xt.powersave.relaxed.ui.base.BaseRelaxFragment
import com.xt.powersave.relaxed.checker.PhoneChecker
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.ToastUtil

class RelaxModeFragment : BaseRelaxFragment() {

    override fun getLayoutId(): Int {
        return R.layout.zh_fragment_mode
    }

    /**
     * Action to run once write-settings access is granted. It is kept as a field because, without
     * access, it must survive a round trip through the system settings screen and is then run from
     * onActivityResult for request code 999.
     */
    private var mthen: (() -> Unit)? = null
    val writeSettingsPermissions = arrayOf(
        Manifest.permission.WRITE_SETTINGS,
    )

    override fun initView() {

    }

    /**
     * Binds each of the four rows to the mode number it stands for, then marks the stored mode as
     * selected right away so the icons match PowerPrefs when the view first appears.
     */
    override fun initData() {
        ActionHost.bind(requireView().findViewById<LinearLayout>(R.id.ll_mode1), object : ActionHost.ActionCallback {
            override fun onAction() {
                showModeDialog(1)
            }
        })

        ActionHost.bind(requireView().findViewById<LinearLayout>(R.id.ll_mode2), object : ActionHost.ActionCallback {
            override fun onAction() {
                showModeDialog(2)
            }
        })

        ActionHost.bind(requireView().findViewById<LinearLayout>(R.id.ll_mode3), object : ActionHost.ActionCallback {
            override fun onAction() {
                showModeDialog(3)
            }
        })

        ActionHost.bind(requireView().findViewById<LinearLayout>(R.id.ll_mode4), object : ActionHost.ActionCallback {
            override fun onAction() {
                showModeDialog(4)
            }
        })

        refreshUI()
        loadGGN()
    }

    fun loadGGN() {

    }




    /**
     * Stores the action first, then runs it at once if Settings.System.canWrite is true. Otherwise
     * it shows PermissionDialog, and only on confirm opens the app's own write-settings page with
     * request code 999. Cancelling leaves the action stored but never run.
     */
    private fun checkAndRequestPermission(mthen: (() -> Unit)? = null) {
        this.mthen = mthen
        if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
            mthen?.invoke()
        } else {
            val dialog = PermissionDialog(requireActivity())
            dialog.setListener(object : PermissionDialog.Listener {

                override fun onCancel() {
                }

                override fun onConfirm() {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + requireActivity().packageName)
                    )
                    startActivityForResult(intent, 999)
                }
            })
            dialog.show()
        }
    }

    /**
     * Request code 999 comes back from the write-settings page, and 1002 comes back from
     * RelaxModeCustomActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 999 || requestCode == 1002) {
            loadGGN()
        }
        // Access is checked again rather than relying on resultCode, so the stored action runs
        // only if the permission is now actually granted; otherwise a toast is shown.
        if (requestCode == 999) {
            if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
                mthen?.invoke()
            } else {
                ToastUtil.show("此功能需要开启权限才可使用")
            }
        } else if (requestCode == 1002) {
            refreshData(1)
        }
    }

    /**
     * Modes 2, 3 and 4 share one path that passes type to ModeSelectDialog. Mode 1 instead opens
     * RelaxModeCustomActivity for result, so that onActivityResult can record it. On both paths
     * the permission check wraps PhoneChecker.check, so that check runs only once write access is
     * present. Any other value does nothing.
     */
    private fun showModeDialog(type: Int) {
        when (type) {
            1 -> {
                checkAndRequestPermission {
                    PhoneChecker.check(requireActivity()) {
                        startActivityForResult(
                            Intent(
                                requireActivity(),
                                RelaxModeCustomActivity::class.java
                            ), 1002
                        )
                    }
                }
            }

            2, 3, 4 -> {
                checkAndRequestPermission {
                    PhoneChecker.check(requireActivity()) {
                        val dialog = ModeSelectDialog(requireActivity(), type)
                        dialog.setListener(object : ModeSelectDialog.Listener {

                            override fun onModeSelected(mode: Int) {
                                refreshData(mode)
                            }
                        })
                        dialog.show()
                    }
                }
            }
        }
    }

    /**
     * Saves type under "mode_type" before anything else, so the refreshUI call at the end reflects
     * it. Type 1 only saves and refreshes, while 2 to 4 also write system settings, which relies
     * on the write access obtained earlier.
     */
    fun refreshData(type: Int) {
        PowerPrefs.put("mode_type", type)
        when (type) {
            // Modes 2 and 3 differ only in the "shock" flag (true for 2, false for 3). Both switch
            // brightness to automatic and store light level 4.
            2 -> {
                //调整屏幕亮度值
                Settings.System.putInt(
                    requireActivity().contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                )
                PowerPrefs.put("light_level", 4)
                PowerPrefs.put("shock", true)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                //旋转
                Settings.System.putInt(
                    requireActivity().contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION,
                    0
                )
                PowerPrefs.put("screen_rotation", false)
                //GPS开启时跳转到定位设置
                val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // When the GPS provider is on, the location settings screen is opened with request
                // code 1001 so the user can change it there; onActivityResult takes no action for
                // 1001.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val locationIntent = Intent()
                    locationIntent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(locationIntent, 1001)
                }
            }

            3 -> {
                //调整屏幕亮度值
                Settings.System.putInt(
                    requireActivity().contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                )
                PowerPrefs.put("light_level", 4)
                PowerPrefs.put("shock", false)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                //旋转
                Settings.System.putInt(
                    requireActivity().contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION,
                    0
                )
                PowerPrefs.put("screen_rotation", false)
                //GPS开启时跳转到定位设置
                val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val locationIntent = Intent()
                    locationIntent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(locationIntent, 1001)
                }
            }

            // Mode 4 is the only mode that sets brightness to manual and writes a fixed
            // SCREEN_BRIGHTNESS value, storing light level 0.
            4 -> {
                //调整屏幕亮度值
                Settings.System.putInt(
                    requireActivity().contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
                Settings.System.putInt(requireActivity().contentResolver, Settings.System.SCREEN_BRIGHTNESS, 63)
                PowerPrefs.put("light_level", 0)
                PowerPrefs.put("shock", false)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                //旋转
                Settings.System.putInt(
                    requireActivity().contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION,
                    0
                )
                PowerPrefs.put("screen_rotation", false)
                //GPS开启时跳转到定位设置
                val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val locationIntent = Intent()
                    locationIntent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(locationIntent, 1001)
                }
            }
        }


        refreshUI()
    }

    /**
     * Reads "mode_type" from PowerPrefs and selects only the icon whose number matches, so at most
     * one of the four is selected. A stored value outside 1 to 4 leaves none selected.
     */
    private fun refreshUI() {
        requireView().findViewById<ImageView>(R.id.image_mode1).isSelected = (PowerPrefs.getInt("mode_type") == 1)
        requireView().findViewById<ImageView>(R.id.image_mode2).isSelected = (PowerPrefs.getInt("mode_type") == 2)
        requireView().findViewById<ImageView>(R.id.image_mode3).isSelected = (PowerPrefs.getInt("mode_type") == 3)
        requireView().findViewById<ImageView>(R.id.image_mode4).isSelected = (PowerPrefs.getInt("mode_type") == 4)
    }


    /**
     * When the fragment is shown again after being hidden, it re-reads the stored mode so the
     * icons follow any change made to "mode_type" in the meantime.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshUI()
        }
    }
}
