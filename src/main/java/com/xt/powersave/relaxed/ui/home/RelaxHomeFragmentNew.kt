/*
 * Shows the battery home page: level, voltage, temperature, current draw and a time estimate, plus
 * tappable icons that change system settings and remember their state in PowerPrefs. Battery data
 * arrives through two LiveData streams on a fragment-scoped RelaxBatteryViewModel. Change events
 * store the level in the shared percent field and redraw the page. Connect events then use that
 * field in reftime to write the charge or runtime estimate. Actions that write system settings
 * pass through checkAndRequestPermission, which parks the action in mthen until onActivityResult
 * confirms the write-settings grant. A separate RelaxMainViewModel stream supplies update info
 * that can open an UpdateDialog.
 */
package com.xt.powersave.relaxed.ui.home

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.bean.RelaxBatteryChangeEvent
import com.xt.powersave.relaxed.bean.RelaxBatteryConnectEvent
import com.xt.powersave.relaxed.bean.RelaxUpdateBean
import com.xt.powersave.relaxed.bean.RelaxUpdateInfoBean
import com.xt.powersave.relaxed.ui.translation.PermissionTipDialog
import com.xt.powersave.relaxed.dialog.UpdateDialog
import com.xt.powersave.relaxed.dialog.PermissionDialog
import com.xt.powersave.relaxed.ui.base.BaseRelaxVMFragment
import com.xt.powersave.relaxed.util.VersionChecker
import com.xt.powersave.relaxed.util.AppVersionUtil
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.ToastUtil
import com.xt.powersave.relaxed.ui.phonecool.RelaxPhoneCoolingActivity
import com.xt.powersave.relaxed.vm.RelaxBatteryViewModel
import com.xt.powersave.relaxed.vm.RelaxMainViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.math.abs

/**
 * Must be hosted inside a BatteryHomeFragment, because the fragment property casts
 * requireParentFragment() to that type and throws otherwise.
 */
class RelaxHomeFragmentNew :
    BaseRelaxVMFragment<RelaxMainViewModel>() {

    /** The home fragment that holds this page; the framework re-creates pages with no arguments. */
    val fragment: BatteryHomeFragment get() = requireParentFragment() as BatteryHomeFragment


    /**
     * 是否充电
     */
    private var isConnected = false


    var clearSize = 1.0


    var wxSize = 46.0
    var deepSize = 1.0


    /**
     * Set on the first connected event this fragment sees, so charging that was already under way
     * when the page opened does not launch the charging screen; only later switches into charging
     * do.
     */
    var isFirstCharg = false//是否是第一次充电
    private val writeSettingsPermissions = arrayOf(Manifest.permission.WRITE_SETTINGS)

    /**
     * Holds only the most recent action given to checkAndRequestPermission; a newer call replaces
     * an action still waiting for the permission result.
     */
    private var mthen: (() -> Unit)? = null

    /**
     * Starts at -1, which lies outside 0..100, so the first change event always passes the
     * inequality check; reftime also treats -1 as "no level yet" and returns early.
     */
    private var percent = -1

    var builder: NotificationCompat.Builder? = null

    override fun initView() {

        // ViewModelProviders.of(this) scopes this view model to the fragment, and both observers
        // use the fragment as lifecycle owner, so no events are delivered after it is destroyed.
        val model = ViewModelProviders.of(this).get(RelaxBatteryViewModel::class.java)
        model.connectEvent.observe(this, object : Observer<RelaxBatteryConnectEvent> {
            override fun onChanged(connectEvent: RelaxBatteryConnectEvent) {
                // isConnected starts false, so an initial "not connected" event changes nothing
                // here; only real transitions reach the inner branch.
                if (isConnected != connectEvent.isConnected) {

                    isConnected = connectEvent.isConnected
                    if (connectEvent.isConnected) {
                        // Example: the first connected event only sets the flag; after an unplug
                        // and a replug, the next connected event starts
                        // RelaxChargingPowerActivity.
                        if (isFirstCharg) {

                            startActivity(
                                Intent(
                                    requireActivity(),
                                    RelaxChargingPowerActivity::class.java
                                )
                            )
                        } else {
                            isFirstCharg = true
                        }
                    }
                }
                // Runs on every connect event, even when the state is unchanged, so the time text
                // is rebuilt each time the view model emits.
                reftime(connectEvent.isConnected)
            }
        })
        model.changeEvent
            .observe(this, object : Observer<RelaxBatteryChangeEvent> {
                override fun onChanged(changeEvent: RelaxBatteryChangeEvent) {
                    //百分比改变才重新设置页面，减少消耗
                    if (percent != changeEvent.percent) {
                        // refreshUI picks its battery images from this field rather than from the
                        // event, so it must be assigned before that call.
                        percent = changeEvent.percent

                        refreshUI(changeEvent)

                    }


                }
            })

        //电池优化
        ActionHost.bind(requireView().findViewById<View>(R.id.rl_dcyj)!!) {
            var intent = Intent(requireActivity(), RelaxBatteryLifeWarnActivity::class.java)
            startActivity(intent)

        }

        //网速管家
        ActionHost.bind(requireView().findViewById<View>(R.id.rl_wdgj)!!) {
            startActivity(Intent(requireActivity(), RelaxPhoneCoolingActivity::class.java))
        }

        //电池测温
        ActionHost.bind(requireView().findViewById<View>(R.id.rl_dcycjc)!!) {
            startActivity(Intent(requireActivity(), RelaxOptimizeBatteryActivity::class.java))
        }

        //常亮屏幕
        ActionHost.bind(requireView().findViewById<View>(R.id.image_1)!!) {
            // Runs only once settings can be written; if the permission dialog is shown first, the
            // block runs later from onActivityResult with request code 999.
            checkAndRequestPermission {
                Settings.System.putInt(
                    requireContext().contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
                PowerPrefs.put("light_level", 4)
                requireView().findViewById<ImageView>(R.id.image_1)!!
                    .setImageLevel(PowerPrefs.getInt("light_level"))
            }
        }
        //检测震动并以振动提示
        ActionHost.bind(requireView().findViewById<View>(R.id.image_2)!!) {
            // Writes the icon's current selected state under the key and then reads it back onto
            // the icon, keeping the stored value and the icon in step for refreshStatus.
            PowerPrefs.put("shock", requireView().findViewById<ImageView>(R.id.image_2)!!.isSelected)
            requireView().findViewById<ImageView>(R.id.image_2)!!
                .setSelected(PowerPrefs.getBoolean("shock"))
        }
        //同步
        ActionHost.bind(requireView().findViewById<View>(R.id.image_3)!!) {
            PowerPrefs.put("synchro", requireView().findViewById<ImageView>(R.id.image_3)!!.isSelected)

            requireView().findViewById<ImageView>(R.id.image_3)!!
                .setSelected(PowerPrefs.getBoolean("synchro"))
            // Applies the same selected state to the device-wide automatic sync switch.
            ContentResolver.setMasterSyncAutomatically(requireView().findViewById<ImageView>(R.id.image_3)!!.isSelected)
        }
        //蓝牙
        ActionHost.bind(requireView().findViewById<View>(R.id.image_4)!!) {
            PowerPrefs.put("bluetooth", requireView().findViewById<ImageView>(R.id.image_4)!!.isSelected)
            requireView().findViewById<ImageView>(R.id.image_4)!!
                .setSelected(PowerPrefs.getBoolean("bluetooth"))
            // bluetoothAdapter is null on devices with no Bluetooth, and the safe calls then skip
            // the change.
            val enabled = requireView().findViewById<ImageView>(R.id.image_4)!!.isSelected
            if (enabled) {
                bluetoothAdapter?.enable()
            } else {
                bluetoothAdapter?.disable()
            }
        }
        //自动旋转屏幕
        ActionHost.bind(requireView().findViewById<View>(R.id.image_5)!!) {
            PowerPrefs.put("screen_rotation", requireView().findViewById<ImageView>(R.id.image_5)!!.isSelected)
            requireView().findViewById<ImageView>(R.id.image_5)!!
                .setSelected(PowerPrefs.getBoolean("screen_rotation"))
            // The preference and icon are updated before the permission check, so they change even
            // if writing ACCELEROMETER_ROTATION is refused or waits for the grant.
            checkAndRequestPermission {
                //自动旋转屏幕
                Settings.System.putInt(
                    requireContext().contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION,
                    if (PowerPrefs.getBoolean("screen_rotation")) 1 else 0
                )
            }
        }
        //位置
        ActionHost.bind(requireView().findViewById<View>(R.id.image_6)!!) {
            val locationManager =
                requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The settings screen opens only while the GPS provider is enabled; tapping with GPS
            // off does nothing.
            val ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (ok) {
                //如果GPS是启动的，就直接进入GPS设置界面
                val intent = Intent()
                intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                // Request code 1001 is handled in onActivityResult, which re-reads the GPS state
                // and reselects the location icon.
                startActivityForResult(intent, 1001)
            }
        }
        //模式
        ActionHost.bind(requireView().findViewById<View>(R.id.image_mode)!!) {
            gotoMode()
        }
        // Paints every icon from stored preferences right after the click handlers are bound, so
        // the page opens with saved states.
        refreshStatus()

        loadGGN()
    }

    /**
     * 模式
     */
    private fun gotoMode() {
        // Every step sits inside the permission callback, so without write-settings access none of
        // the preferences, icons or system switches change.
        checkAndRequestPermission {

            //调用常亮屏幕
            Settings.System.putInt(
                requireContext().contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            )
            PowerPrefs.put("light_level", 4)
            requireView().findViewById<ImageView>(R.id.image_1)!!
                .setImageLevel(PowerPrefs.getInt("light_level"))

            //关闭振动
            PowerPrefs.put("shock", true)
            requireView().findViewById<ImageView>(R.id.image_2)!!
                .setSelected(PowerPrefs.getBoolean("shock"))

            //同步关闭
            PowerPrefs.put("synchro", false)
            requireView().findViewById<ImageView>(R.id.image_3)!!
                .setSelected(PowerPrefs.getBoolean("synchro"))
            // Turns off automatic sync for all accounts on the device, not just for this app.
            ContentResolver.setMasterSyncAutomatically(false)

            //蓝牙关闭
            PowerPrefs.put("bluetooth", false)
            requireView().findViewById<ImageView>(R.id.image_4)!!
                .setSelected(PowerPrefs.getBoolean("bluetooth"))
            bluetoothAdapter?.disable()

            //自动旋转屏幕关闭
            Settings.System.putInt(
                requireContext().contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                0
            )
            PowerPrefs.put("screen_rotation", false)
            requireView().findViewById<ImageView>(R.id.image_5)!!
                .setSelected(PowerPrefs.getBoolean("screen_rotation"))

            //位置关闭
            val locationManager =
                requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // Location cannot be switched off from here; with GPS on, the system location screen
            // is opened and its result returns through request code 1001.
            if (ok) {
                //如果GPS是启动的，就直接进入GPS设置界面
                val intent = Intent()
                intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                startActivityForResult(intent, 1001)
            }


            // Stored last, after all the steps above, together with the confirmation toast.
            PowerPrefs.put("mode_type", 2)
            ToastUtil.show("已开启智能省电模式")

        }
    }

    /**
     * 检查状态
     */
    private fun refreshStatus() {
        //调用常亮屏幕
        requireView().findViewById<ImageView>(R.id.image_1)!!
            .setImageLevel(PowerPrefs.getInt("light_level"))

        //关闭振动
        requireView().findViewById<ImageView>(R.id.image_2)!!
            .setSelected(PowerPrefs.getBoolean("shock"))

        //同步关闭
        requireView().findViewById<ImageView>(R.id.image_3)!!
            .setSelected(PowerPrefs.getBoolean("synchro"))

        //蓝牙关闭
        requireView().findViewById<ImageView>(R.id.image_4)!!
            .setSelected(PowerPrefs.getBoolean("bluetooth"))

        //自动旋转屏幕关闭
        requireView().findViewById<ImageView>(R.id.image_5)!!
            .setSelected(PowerPrefs.getBoolean("screen_rotation"))

        //位置关闭
        val locationManager =
            requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Location is not kept in preferences; its icon always mirrors the live GPS provider
        // state.
        requireView().findViewById<ImageView>(R.id.image_6)!!.setSelected(ok)
    }

    /**
     * Read once when the fragment is built; getDefaultAdapter returns null when the device has no
     * Bluetooth hardware.
     */
    var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    fun getWriteSettingsPermissions(): Array<out String>? {
        return writeSettingsPermissions
    }

    /**
     * Runs then at once when settings can be written; otherwise shows a dialog whose confirm
     * button opens the system "modify system settings" page for this package.
     */
    fun checkAndRequestPermission(then: (() -> Unit)? = null) {
        mthen = then
        // If do not have write settings permission then open the Can modify system settings panel.
        if (!Settings.System.canWrite(RelaxMyApplication.appContext())) {
            // Once the user has cancelled the dialog, it is not shown again; later calls only show
            // a toast, and the flag is never cleared here.
            if (PowerPrefs.getBoolean("isRefuse")) {
                ToastUtil.show("请到设置-应用-权限管理中开启修改系统设置权限")
                return
            }
            val relaxSettingPermissionDialog = PermissionDialog(requireContext())
            relaxSettingPermissionDialog.setListener(object :
                PermissionDialog.Listener {
                override fun onConfirm() {
                    val intent =
                        Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:${requireContext().packageName}")
                        )
                    // Request code 999 brings control back to onActivityResult, which runs the
                    // stored mthen only if the grant is now present.
                    startActivityForResult(intent, 999)
                }

                override fun onCancel() {
                    // Persists the refusal, so every later checkAndRequestPermission call returns
                    // early with the toast.
                    PowerPrefs.put("isRefuse", true)

                }
            })
            relaxSettingPermissionDialog.show()
            return
        } else {
            then?.invoke()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The activity result code is ignored; the live canWrite check decides, so a grant made on
        // the settings page counts however the page was left.
        if (requestCode == 999) {
            if (Settings.System.canWrite(RelaxMyApplication.appContext())) {
                mthen?.invoke()
            } else {
                ToastUtil.show("此功能需要开启权限才可使用")
            }
        }
        // Runs after the location settings screen returns, updating the icon to the provider state
        // the user left behind.
        if (requestCode == 1001) {
            val locationManager =
                requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            requireView().findViewById<ImageView>(R.id.image_6)!!.setSelected(ok)

        }
        // Both codes reload the icons from preferences; 888 also calls loadGGN first.
        if (requestCode == 1002) {
            refreshStatus()

        }
        if (requestCode == 888) {
            loadGGN()
            refreshStatus()
        }
    }

    /**
     * 显示UI
     */
    private fun refreshUI(changeEvent: RelaxBatteryChangeEvent) {
        //电量百分比
        requireView().findViewById<TextView>(R.id.tv_battery_level)!!.setText(changeEvent.percent.toString() + "%")
        //电池电压
        requireView().findViewById<TextView>(R.id.tv_voltage)!!.setText(changeEvent.batteryVoltage)
        //电池温度
        requireView().findViewById<TextView>(R.id.tv_temp)!!.setText(changeEvent.batteryTem)

        // The current reading needs BATTERY_PROPERTY_CURRENT_NOW, so it is only shown on Lollipop
        // and later; older releases keep the previous current text.
        val mBatteryManager : BatteryManager? = requireContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            //Returns instantaneous battery current in microamperes.
            var mcurr = -mBatteryManager!!.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            // The sign is flipped and the microampere value is cut to whole milliamps. Example:
            // 250000 µA gives 250 and shows "250mA"; -1500000 µA gives 1500, which is above 1000
            // and shows as 83.
            var milliA = Math.abs(mcurr/1000)
            if(milliA> 1000){
                milliA = 83
            }
            requireView().findViewById<TextView>(R.id.tv_electricity)!!
                .setText("${milliA.toString()}mA") //mA
        }
        // Level bands, using the percent field: 0-4, 5-20, 21-50, 51-95 and above 95 each pick a
        // battery image, and all use the same top background. For example, 37 falls in 21..50 and
        // shows ic_battery_two. A negative level matches no band and leaves the images unchanged.
        requireView().findViewById<TextView>(R.id.tv_electricity_top)!!.setText(changeEvent.percent.toString())
        //电池等级状态
        if (percent in 0..4) {
            requireView().findViewById<ImageView>(R.id.iv_electricity)!!
                .setImageResource(R.mipmap.ic_battery)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top)!!
                .setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (percent in 5..20) {
            requireView().findViewById<ImageView>(R.id.iv_electricity)!!
                .setImageResource(R.mipmap.ic_battery_one)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top)!!
                .setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (percent in 21..50) {
            requireView().findViewById<ImageView>(R.id.iv_electricity)!!
                .setImageResource(R.mipmap.ic_battery_two)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top)!!
                .setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (percent in 51..95) {
            requireView().findViewById<ImageView>(R.id.iv_electricity)!!
                .setImageResource(R.mipmap.ic_battery_three)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top)!!
                .setBackgroundResource(R.mipmap.home_top_bg_1)

        } else if (percent > 95) {
            requireView().findViewById<ImageView>(R.id.iv_electricity)!!
                .setImageResource(R.mipmap.ic_battery_four)
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top)!!
                .setBackgroundResource(R.mipmap.home_top_bg_1)


        }
    }


    private fun reftime(isConnected: Boolean) {
        // No change event has set a level yet, so no estimate is possible; the current and time
        // texts stay as they were.
        if (percent == -1) {
            return
        }

        val mBatteryManager : BatteryManager? = requireContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            //Returns instantaneous battery current in microamperes.
            var mcurr = -mBatteryManager!!.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            // The same milliamp conversion and clamp as in refreshUI, repeated so connect events
            // also refresh the current text.
            var milliA = Math.abs(mcurr/1000)
            if(milliA> 1000){
                milliA = 83
            }
            requireView().findViewById<TextView>(R.id.tv_electricity)!!
                .setText("${milliA.toString()}mA") //mA

            if (isConnected) {
                // A full battery shows the same "已充满" text whether or not the charger is
                // connected.
                if (percent == 100) {
                    requireView().findViewById<TextView>(R.id.tv_time)!!.setText("已充满")
                    requireView().findViewById<TextView>(R.id.tv_time1)!!.setText("已充满")
                } else {
                    // Charging assumes 10 minutes per missing percent. Example: at 97% the value
                    // is 3 × 10 / 60 = 0.5 hours, which getTime renders as 0小时30分钟.
                    requireView().findViewById<TextView>(R.id.tv_time)!!
                        .setText("预计需要" + getTime((100 - percent) * 10F / 60) + "充满")
                    requireView().findViewById<TextView>(R.id.tv_time1)!!
                        .setText(getTime((100 - percent) * 10F / 60) )
                }
            } else {
                if (percent == 100) {
                    requireView().findViewById<TextView>(R.id.tv_time)!!.setText("已充满")

                    requireView().findViewById<TextView>(R.id.tv_time1)!!.setText("已充满")
                } else {
                    requireView().findViewById<TextView>(R.id.tv_time)!!
                        .setText("预计可用" + getTime(percent * 10F / 60))
                    // Discharging assumes 10 minutes per remaining percent. Example: at 90% the
                    // value is 900 / 60 = 15.0 hours, shown as 15小时0分钟.
                    requireView().findViewById<TextView>(R.id.tv_time1)!!.setText(getTime(percent * 10F / 60) )
                }
            }
        }

    }

    private fun getTime(time: Float): String {
        // Whole hours come from truncating the float, and minutes are the fractional part times
        // 60, also truncated. Example: 2.25 gives 2 hours and 15 minutes; abs keeps both parts
        // non-negative.
        val hours = time.toInt()
        val minutes = (time - hours) * 60
        return "${abs(hours)}小时${abs(minutes.toInt())}分钟"
    }

    override fun initData() {

    }

    override fun getLayoutId(): Int {
        return R.layout.zh_fragment_home_new
    }

    override fun createViewModel(): RelaxMainViewModel = getViewModel()


    override fun observeData() {
        // Observed with the fragment as lifecycle owner, so update results stop arriving once it
        // is destroyed.
        mViewModel.updateResult().observe(
            this,
            object : Observer<RelaxUpdateBean> {
                override fun onChanged(t: RelaxUpdateBean) {
                    // configValue holds JSON for RelaxUpdateInfoBean. It is parsed before the
                    // status check, so a null configValue leaves info null and no dialog is shown.
                    val info = t.configValue?.let {
                        Gson().fromJson(it, RelaxUpdateInfoBean::class.java)
                    }
                    // A dialog needs status 1, parsed info and a non-null versionId; any other
                    // combination falls through silently.
                    if (t?.status == 1) {
                        info?.let { bean ->
                            if (bean.versionId != null) {
                                // The dialog appears only when isNewer returns true for the
                                // installed version name and the server versionId.
                                if (VersionChecker.isNewer(
                                        AppVersionUtil.getVersionName(),
                                        bean.versionId!!
                                    )
                                ) {
                                    versionDialogYJD =
                                        UpdateDialog(
                                            requireActivity(),
                                            bean.versionId,
                                            bean.versionBody,
                                            bean.downloadUrl,
                                            bean.mustUpdate
                                        )
                                    versionDialogYJD!!.show()
                                }
                            }

                        }
                    }
                }
            })
    }

    private var versionDialogYJD: UpdateDialog? = null
    /**
     * Called from initView and again when request code 888 returns.
     */
    fun loadGGN() {
    }

    private fun toSetPermission() {
        var relaxBZDialog = PermissionTipDialog(requireActivity())
        relaxBZDialog.listener = object : PermissionTipDialog.OnSettingClickListener {
            override fun onSettingClick() {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Opens this package's app details page in system settings; context!! throws if
                // the fragment is no longer attached when the button is pressed.
                intent.data = Uri.fromParts("package", context!!.packageName, null)
                context!!.startActivity(intent)
            }
        }
        relaxBZDialog.show()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads the icons each time the page becomes visible again, so changes saved to
        // preferences while it was hidden are shown.
        if (!hidden) {
            refreshStatus()
        }
    }
}
