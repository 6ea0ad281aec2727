/*
 * Runs the home battery page: it shows charge level, voltage, temperature, current and an
 * estimated charge or use time, and it hosts the quick toggles for brightness, vibration, sync,
 * Bluetooth, rotation and location. initData subscribes to connect and change events from a
 * fragment-scoped RelaxBatteryViewModel, binds each tile to an action object that gets this
 * fragment, and then draws the toggle icons from PowerPrefs. The change observer stores
 * batteryLevel, and the time estimate uses it, so no estimate is shown until the first change
 * event arrives. Permission and settings screens come back through onActivityResult, which runs a
 * saved callback or redraws the toggles. The shared RelaxMainViewModel reports update checks,
 * which can open an UpdateDialog.
 */
package com.xt.powersave.relaxed.ui.home

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.bean.RelaxBatteryChangeEvent
import com.xt.powersave.relaxed.bean.RelaxBatteryConnectEvent
import com.xt.powersave.relaxed.bean.RelaxUpdateBean
import com.xt.powersave.relaxed.bean.RelaxUpdateInfoBean
import com.xt.powersave.relaxed.dialog.PermissionDialog
import com.xt.powersave.relaxed.dialog.UpdateDialog
import com.xt.powersave.relaxed.ui.base.BaseRelaxVMFragment
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.AppVersionUtil
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ToastUtil
import com.xt.powersave.relaxed.util.VersionChecker
import com.xt.powersave.relaxed.vm.RelaxBatteryViewModel
import com.xt.powersave.relaxed.vm.RelaxMainViewModel
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.math.absoluteValue

class BatteryHomeFragment2 : BaseRelaxVMFragment<RelaxBaseViewModel>() {
    /** The home fragment that holds this page; the framework re-creates pages with no arguments. */
    val homeFragment: BatteryHomeFragment get() = requireParentFragment() as BatteryHomeFragment
    /**
     * Last charger state seen by the connect observer; it starts false, so a first event saying
     * connected counts as a transition.
     */
    private var connected: Boolean = false
    /** 为 true 时，充电器接入会打开充电页面 */
    var chargingPagePending: Boolean = false
    /**
     * Keeps the most recently shown update dialog; a newer result replaces it.
     */
    private var updateDialog: UpdateDialog? = null
    /**
     * Holds -1 until the first change event; updateChargeTimeText does nothing while it is -1.
     */
    private var batteryLevel: Int = -1
    /**
     * Filled once from the platform default adapter, which is null on devices without Bluetooth.
     */
    var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        private set
    /**
     * Saved by requestWriteSettings so that the 999 result can run it after the user returns from
     * the system settings screen.
     */
    private var writeSettingsCallback: (() -> Unit)? = null
    private var defaultScale = 1.0
    private var defaultOffset = 46.0
    private var defaultRatio = 1.0
    private val writeSettingsPermissions = arrayOf("android.permission.WRITE_SETTINGS")

    /**
     * observeData casts mViewModel to RelaxMainViewModel, which holds only because this returns
     * that type.
     */
    override fun createViewModel(): RelaxBaseViewModel = getMainViewModel()

    override fun getLayoutId(): Int = R.layout.zh_fragment_home_new

    override fun initData() {
        val vm = ViewModelProviders.of(this).get(RelaxBatteryViewModel::class.java)
        vm.connectEvent.observe(this, object : Observer<RelaxBatteryConnectEvent> {
            override fun onChanged(event: RelaxBatteryConnectEvent) {
                // The charging page opens only on a change to connected, and only if
                // chargingPagePending is already true. The first connection while it is false just
                // arms it, and nothing here clears it again.
                if (connected != event.isConnected) {
                    //连接
                    connected = event.isConnected
                    if (connected) {
                        if (chargingPagePending) {
                            startActivity(Intent(requireActivity(), RelaxChargingPowerActivity::class.java))
                        } else {
                            chargingPagePending = true
                        }
                    }
                }
                // Runs on every connect event, even when the state did not change, so the time
                // text follows the latest charging flag.
                updateChargeTimeText(event.isConnected)
            }
        })
        vm.changeEvent.observe(this, object : Observer<RelaxBatteryChangeEvent> {
            override fun onChanged(event: RelaxBatteryChangeEvent) {
                // Repeated events with the same percent are dropped, so the voltage, temperature
                // and current labels update only when the percentage changes.
                if (batteryLevel != event.percent) {
                    //变化
                    batteryLevel = event.percent
                    updateBatteryViews(event)
                }
            }
        })

        // Each action gets this fragment and can call back into it, for example through
        // requestWriteSettings or bluetoothAdapter.
        ActionHost.bind(requireView().findViewById(R.id.rl_dcyj), BatteryWarnAction(this))
        ActionHost.bind(requireView().findViewById(R.id.rl_wdgj), PhoneCoolingClickListener(this))
        ActionHost.bind(requireView().findViewById(R.id.rl_dcycjc), HomeActionListener(this))

        ActionHost.bind(requireView().findViewById(R.id.image_1), BrightnessClickListener(this))
        ActionHost.bind(requireView().findViewById(R.id.image_2), ShockToggleAction(this))
        ActionHost.bind(requireView().findViewById(R.id.image_3), SyncClickListener(this))
        ActionHost.bind(requireView().findViewById(R.id.image_4), BluetoothToggleAction(this))
        ActionHost.bind(requireView().findViewById(R.id.image_5), RotationClickListener(this))
        ActionHost.bind(requireView().findViewById(R.id.image_6), LocationSettingsAction(this))
        ActionHost.bind(requireView().findViewById(R.id.image_mode), HomeActionRunner(this))
        // The icons are drawn after binding so that they show the stored state before any tap.
        updateImageStates()
        refreshState()
    }

    private fun updateImageStates() {
        // The brightness icon shows a drawable level rather than a selected state. The other
        // toggles come from stored PowerPrefs flags, and only GPS is read from the live system.
        requireView().findViewById<ImageView>(R.id.image_1).setImageLevel(PowerPrefs.getInt("light_level"))
        requireView().findViewById<ImageView>(R.id.image_2).isSelected = PowerPrefs.getBoolean("shock")
        requireView().findViewById<ImageView>(R.id.image_3).isSelected = PowerPrefs.getBoolean("synchro")
        requireView().findViewById<ImageView>(R.id.image_4).isSelected = PowerPrefs.getBoolean("bluetooth")
        requireView().findViewById<ImageView>(R.id.image_5).isSelected = PowerPrefs.getBoolean("screen_rotation")
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        requireView().findViewById<ImageView>(R.id.image_6).isSelected = gpsEnabled
    }

    fun requestWriteSettings(callback: (() -> Unit)?) {
        // The callback is saved even when permission is already granted, so a later 999 result
        // would run this same callback.
        writeSettingsCallback = callback
        if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
            callback?.invoke()
        } else {
            // Once the user has cancelled the dialog, "isRefuse" stays true and later calls only
            // show a toast. Nothing here resets it.
            if (PowerPrefs.getBoolean("isRefuse")) {
                ToastUtil.show("请到设置-应用-权限管理中开启修改系统设置权限")
                return
            }
            val permissionDialog = PermissionDialog(requireContext())
            permissionDialog.setListener(object : PermissionDialog.Listener {
                override fun onConfirm() {
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${requireContext().packageName}"))
                    // Request code 999 routes the return to onActivityResult, which checks
                    // canWrite again.
                    startActivityForResult(intent, 999)
                }

                override fun onCancel() {
                    PowerPrefs.put("isRefuse", true)
                }
            })
            permissionDialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            999 -> {
                // The result code is ignored. Only the actual permission state decides whether the
                // saved callback runs.
                if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
                    writeSettingsCallback?.invoke()
                } else {
                    ToastUtil.show("此功能需要开启权限才可使用")
                }
            }
            // Only the location icon is refreshed here, from the live GPS provider state.
            1001 -> {
                val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                requireView().findViewById<ImageView>(R.id.image_6).isSelected = gpsEnabled
            }
            1002 -> updateImageStates()
            // Refreshes the icons and then calls refreshState, the same steps initData takes at
            // the end.
            888 -> {
                updateImageStates()
                refreshState()
            }
        }
    }

    private fun updateBatteryViews(event: RelaxBatteryChangeEvent) {
        // batteryLevel has already been set to event.percent, so the icon bands below match this
        // text.
        requireView().findViewById<TextView>(R.id.tv_battery_level).text = event.percent.toString() + "%"
        requireView().findViewById<TextView>(R.id.tv_voltage).text = event.batteryVoltage
        requireView().findViewById<TextView>(R.id.tv_temp).text = event.batteryTem
        val systemService = requireContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // CURRENT_NOW is reported in microamperes, and its sign depends on the direction of
            // flow. Dividing by 1000 truncates to mA before abs, so -456,789 becomes 456 mA.
            var current = Math.abs(systemService!!.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000)
            if (current > 1000) {
                // 读数超出范围时显示固定值
                current = 83L
            }
            requireView().findViewById<TextView>(R.id.tv_electricity).text = (current).toString() + "mA"
        }

        requireView().findViewById<TextView>(R.id.tv_electricity_top).text = event.percent.toString() + ""
        // The bands run 0–4, 5–20, 21–50, 51–95 and above 95. A negative level matches none and
        // leaves the icon unchanged. Each band sets the same background.
        if (batteryLevel in 0..4) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(R.mipmap.ic_battery)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (batteryLevel in 5..20) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(R.mipmap.ic_battery_one)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (batteryLevel in 21..50) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(R.mipmap.ic_battery_two)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (batteryLevel in 51..95) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(R.mipmap.ic_battery_three)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (batteryLevel > 95) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(R.mipmap.ic_battery_four)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        }
    }

    private fun updateChargeTimeText(charging: Boolean) {
        // The estimate is skipped until a change event has supplied a level, so a connect event
        // that arrives first only updates the connected state.
        if (batteryLevel == -1) return
        val systemService = requireContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var current = Math.abs(systemService!!.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000)
            if (current > 1000) {
                // 读数超出范围时显示固定值
                current = 83L
            }
            requireView().findViewById<TextView>(R.id.tv_electricity).text = (current).toString() + "mA"
            // The model assumes 10 minutes per percent. Charging at 75% gives (100-75)*10/60 ≈
            // 4.17 h, shown as 4小时10分钟. At exactly 100 the full text is shown whatever the charger
            // state.
            if (charging) {
                if (batteryLevel == 100) {
                    requireView().findViewById<TextView>(R.id.tv_time).text = "已充满"
                    requireView().findViewById<TextView>(R.id.tv_time1).text = "已充满"
                } else {
                    requireView().findViewById<TextView>(R.id.tv_time).text = "预计需要" + formatHours((100 - batteryLevel) * 10f / 60) + "充满"
                    requireView().findViewById<TextView>(R.id.tv_time1).text = formatHours((100 - batteryLevel) * 10f / 60)
                }
            } else {
                if (batteryLevel == 100) {
                    requireView().findViewById<TextView>(R.id.tv_time).text = "已充满"
                    requireView().findViewById<TextView>(R.id.tv_time1).text = "已充满"
                } else {
                    // On battery the remaining percent is converted the same way: 75 * 10/60 =
                    // 12.5 h, which becomes 750 minutes and shows as 12小时30分钟.
                    requireView().findViewById<TextView>(R.id.tv_time).text = "预计可用" + formatHours((batteryLevel * 10f / 60))
                    requireView().findViewById<TextView>(R.id.tv_time1).text = formatHours((batteryLevel * 10f / 60))
                }
            }
        }
    }

    private fun formatHours(hours: Float): String {
        // Rounded to whole minutes first: 40 * 10f / 60 is a little under 6.67 in float, and
        // truncating its fraction would show 6小时39分钟 instead of 6小时40分钟.
        val minutes = Math.round(hours * 60)
        // Whole hours and leftover minutes come from the rounded minute count, for example 250
        // minutes giving 4 and 10.
        val h = minutes / 60
        val m = minutes % 60
        return "${h.absoluteValue}小时${m.absoluteValue}分钟"
    }

    override fun initView() {
    }

    override fun observeData() {
        (mViewModel as RelaxMainViewModel).updateResult().observe(this, object : Observer<RelaxUpdateBean> {
            override fun onChanged(it: RelaxUpdateBean) {
                // fromJson returns null for a null or empty configValue. That case is covered by
                // the updateInfo null check below.
                val updateInfo = Gson().fromJson<RelaxUpdateInfoBean>(it.configValue, RelaxUpdateInfoBean::class.java)
                // A dialog is considered only when status is 1, the JSON parsed and a versionId is
                // present. It appears only if VersionChecker.isNewer accepts the installed and
                // offered versions.
                if (it.status == 1 && updateInfo != null && updateInfo.versionId != null) {
                    val version: String? = AppVersionUtil.getVersionName()
                    val latestVersion = updateInfo.versionId!!
                    if (VersionChecker.isNewer(version, latestVersion)) {
                        // Every qualifying update result builds a new dialog and replaces the
                        // stored reference.
                        updateDialog = UpdateDialog(requireActivity(), updateInfo.versionId, updateInfo.versionBody, updateInfo.downloadUrl, updateInfo.mustUpdate)
                        updateDialog!!.show()
                    }
                }
            }
        })
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The toggle states may have been changed while the page was hidden, so they are re-read
        // each time it becomes visible again.
        if (!hidden) {
            updateImageStates()
        }
    }

    fun refreshState() {
    }

    /**
     * Koin resolves the RelaxMainViewModel that createViewModel hands to the base fragment.
     */
    fun getMainViewModel(): RelaxMainViewModel = getViewModel()

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
