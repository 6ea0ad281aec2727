/*
 * Screen that lets the user pick one of four power modes and applies the chosen mode by writing
 * system settings and saved preferences. Each mode row's tap goes to handleModeClick, which wraps
 * its work in requestWriteSettings. That method stores the work in pendingWriteCallback, so it can
 * run at once or after the user comes back from the system write-settings screen with request code
 * 999. Mode 1 opens RelaxModeCustomActivity and applies mode 1 when that screen returns with code
 * 1002. Modes 2 to 4 open a ModeSelectDialog whose chosen mode goes to applyMode, and
 * refreshModeSelection then highlights the stored mode.
 */
package com.xt.powersave.relaxed.ui.home

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.dialog.PermissionDialog
import com.xt.powersave.relaxed.dialog.ModeSelectDialog
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.util.ToastUtil

class RelaxModeActivity : BaseRelaxActivity() {

    /**
     * Holds the work to run once write-settings permission is granted, and keeps it across the
     * trip to the system settings screen so the 999 branch of onActivityResult can invoke it.
     */
    private var pendingWriteCallback: (() -> Unit)? = null

    private val permissions = arrayOf(Manifest.permission.WRITE_SETTINGS)

    override fun getLayoutId(): Int {
        return R.layout.zh_activity_mode
    }

    /**
     * Pads the top bar below the status bar and makes the status bar transparent; the back icon
     * just finishes the activity.
     */
    override fun initData(savedInstanceState: Bundle?) {
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        StatusBarUtil.setPaddingSmart(this, rlTop)
        StatusBarUtil.setTransparent(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun initView() {
        // Each row is bound through ActionHost with a callback that passes its own fixed number, 1
        // to 4, to handleModeClick.
        findViewById<LinearLayout>(R.id.ll_mode1).let {
            com.xt.powersave.relaxed.util.ActionHost.bind(it, object : com.xt.powersave.relaxed.util.ActionHost.ActionCallback {
                override fun onAction() {
                    handleModeClick(1)
                }
            })
        }
        findViewById<LinearLayout>(R.id.ll_mode2).let {
            com.xt.powersave.relaxed.util.ActionHost.bind(it, object : com.xt.powersave.relaxed.util.ActionHost.ActionCallback {
                override fun onAction() {
                    handleModeClick(2)
                }
            })
        }
        findViewById<LinearLayout>(R.id.ll_mode3).let {
            com.xt.powersave.relaxed.util.ActionHost.bind(it, object : com.xt.powersave.relaxed.util.ActionHost.ActionCallback {
                override fun onAction() {
                    handleModeClick(3)
                }
            })
        }
        findViewById<LinearLayout>(R.id.ll_mode4).let {
            com.xt.powersave.relaxed.util.ActionHost.bind(it, object : com.xt.powersave.relaxed.util.ActionHost.ActionCallback {
                override fun onAction() {
                    handleModeClick(4)
                }
            })
        }
        // Runs once at setup, so the mode saved in an earlier session is highlighted when the
        // screen opens.
        refreshModeSelection()
    }

    // Runs the callback once the app is allowed to write system settings, asking for it otherwise
    private fun requestWriteSettings(callback: () -> Unit) {
        // The callback is stored before the permission check, so the 999 result path can find it
        // if the user has to grant the permission first.
        pendingWriteCallback = callback
        if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
            pendingWriteCallback?.invoke()
        } else if (PowerPrefs.getBoolean("isRefuse")) {
            ToastUtil.show("请到设置-应用-权限管理中开启修改系统设置权限")
        } else {
            val dialog = PermissionDialog(this)
            dialog.setListener(object : PermissionDialog.Listener {
                override fun onConfirm() {
                    // Opens the write-settings page for this app's own package; the outcome is
                    // checked again in onActivityResult under code 999.
                    val intent = android.content.Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + packageName))
                    startActivityForResult(intent, 999)
                }

                override fun onCancel() {
                    PowerPrefs.put("isRefuse", true)
                }
            })
            dialog.show()
        }
    }

    /**
     * Code 999 checks the permission again before running the pending work. Code 1002 applies mode
     * 1 without looking at resultCode, so backing out of the custom screen still selects mode 1.
     * Code 1001, from the location screen, has no branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            999 -> {
                if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
                    pendingWriteCallback?.invoke()
                } else {
                    ToastUtil.show("此功能需要开启权限才可使用")
                }
            }
            1002 -> {
                applyMode(1)
            }
        }
    }

    /**
     * Types 2, 3 and 4 share one path in which the dialog is built with the tapped type; any other
     * value does nothing.
     */
    private fun handleModeClick(type: Int) {
        when (type) {
            1 -> {
                requestWriteSettings {
                    startActivityForResult(android.content.Intent(this, RelaxModeCustomActivity::class.java), 1002)
                }
            }
            2, 3, 4 -> {
                requestWriteSettings {
                    val dialog = ModeSelectDialog(this, type)
                    dialog.setListener(object : ModeSelectDialog.Listener {
                        override fun onModeSelected(mode: Int) {
                            applyMode(mode)
                        }
                    })
                    dialog.show()
                }
            }
        }
    }

    /**
     * "mode_type" is saved before the switch, so type 1 or any other value only updates that key
     * and the highlight. Types 2 and 3 set the same settings and flags except "shock", which is
     * true for 2 and false for 3.
     */
    private fun applyMode(type: Int) {
        PowerPrefs.put("mode_type", type)
        when (type) {
            2 -> {
                // Turns on automatic brightness and auto-rotation off in the system settings; the
                // matching PowerPrefs flags record the same state for the rest of the app.
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                PowerPrefs.put("light_level", 4)
                PowerPrefs.put("shock", true)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                PowerPrefs.put("screen_rotation", false)
                val locationManager = getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
                // Only when the GPS provider is on does this open the location source settings so
                // the user can change it there; nothing is opened when GPS is already off.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val intent = android.content.Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(intent, 1001)
                }
            }
            3 -> {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                PowerPrefs.put("light_level", 4)
                PowerPrefs.put("shock", false)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                PowerPrefs.put("screen_rotation", false)
                val locationManager = getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val intent = android.content.Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(intent, 1001)
                }
            }
            4 -> {
                // Mode 4 is the only branch that switches brightness to manual, sets a fixed
                // brightness value and stores light_level 0.
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 63)
                PowerPrefs.put("light_level", 0)
                PowerPrefs.put("shock", false)
                PowerPrefs.put("synchro", false)
                PowerPrefs.put("bluetooth", false)
                Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                PowerPrefs.put("screen_rotation", false)
                val locationManager = getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val intent = android.content.Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    startActivityForResult(intent, 1001)
                }
            }
        }
        // Runs after every type, so the highlight matches "mode_type" even when the location
        // screen has just been opened.
        refreshModeSelection()
    }

    /**
     * Each image is selected only when the stored "mode_type" equals its number, so at most one is
     * highlighted, and none when the stored value is outside 1 to 4.
     */
    private fun refreshModeSelection() {
        findViewById<ImageView>(R.id.image_mode1).isSelected = PowerPrefs.getInt("mode_type") == 1
        findViewById<ImageView>(R.id.image_mode2).isSelected = PowerPrefs.getInt("mode_type") == 2
        findViewById<ImageView>(R.id.image_mode3).isSelected = PowerPrefs.getInt("mode_type") == 3
        findViewById<ImageView>(R.id.image_mode4).isSelected = PowerPrefs.getInt("mode_type") == 4
    }
}
