/*
 * Shows a device-information screen. Battery charge state, voltage, temperature, percent and
 * technology come live from two LiveData streams on a battery view model, and both observers share
 * the batteryPercent field. Everything else is read once in initData: model, Android version,
 * storage, RAM, screen size, camera resolution, network type and addresses, CPU ABI and core
 * count. The network lookup writes the IP and mask into fields that initData displays right after
 * it. Camera resolution needs the CAMERA permission, and a flag saved in PowerPrefs records a
 * refusal so the request dialog is not shown again.
 */
package com.xt.powersave.relaxed.ui.home

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.gyf.immersionbar.ImmersionBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.vm.RelaxBatteryViewModel

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

import kotlin.math.sqrt

class RelaxPhoneDetailActivity : BaseRelaxActivity() {
    /**
     * Holds only the camera permission; index 0 is used for the grant check, and the whole array
     * is spread into the runtime request.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA
    )

    override fun initImmersionBar() {
        // The base setup runs first, then the status bar is switched to light icons and text.
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarDarkFont(false).init()
    }

    override fun getLayoutId(): Int = R.layout.zh_activity_phone_detail

    override fun initView() {
    }

    private var ipAddress = ""
    private var netMask = "0.0.0.0"
    /**
     * Starts at -1 so the first change event carrying a real percent passes the inequality check
     * and fills the views.
     */
    private var batteryPercent = -1

    override fun initData(savedInstanceState: Bundle?) {
        val rlTitle = findViewById<RelativeLayout>(R.id.rl_com_title)
        StatusBarUtil.setPaddingSmart(this, rlTitle)

        val relaxBatteryViewModel =
            ViewModelProviders.of(this).get(RelaxBatteryViewModel::class.java)
        relaxBatteryViewModel.connectEvent
            .observe(this,
                Observer { relaxBatteryConnectEvent ->
                    if (relaxBatteryConnectEvent.isConnected) {
                        // Reads the percent saved by the change observer; if no change event has
                        // arrived yet it is still -1, so a connected charger shows the charging
                        // label rather than the full label.
                        if (batteryPercent == 100) {
                            findViewById<TextView>(R.id.tv_charging_state).text = "已充满"
                        } else {
                            findViewById<TextView>(R.id.tv_charging_state).text = "充电中"
                        }
                    } else {
                        findViewById<TextView>(R.id.tv_charging_state).text = "放电中"
                    }
                })

        relaxBatteryViewModel.changeEvent
            .observe(this, Observer {
                // Views are refreshed only when the percent differs, so a voltage or temperature
                // change at the same percent is not shown.
                if (batteryPercent != it.percent) {
                    batteryPercent = it.percent
                    findViewById<TextView>(R.id.tv_voltage).text =
                        it.batteryVoltage

                    findViewById<TextView>(R.id.tv_temp).text =
                        "${it.batteryTem}°C"

                    findViewById<TextView>(R.id.tv_percent).text =
                        (batteryPercent).toString() + "%"

                    findViewById<TextView>(R.id.tv_technology).text =
                        it.technology
                }
            })

        findViewById<ImageView>(R.id.iv_com_back).setOnClickListener {
            finish()
        }

        // 型号
        findViewById<TextView>(R.id.tv_model).text = Build.MODEL

        // 安卓版本
        findViewById<TextView>(R.id.tv_system_version).text =
            "Android ${Build.VERSION.RELEASE}"

        //可用存储
        val mAvailableStorage = getAvailableStorage()
        // Converts bytes to binary gigabytes (1 shl 30 = 1073741824); for example 32212254720 free
        // bytes gives 30.0 and the text "30.0G".
        val GBMemory = mAvailableStorage * 1f / (1 shl 30)
        findViewById<TextView>(R.id.tv_av_Memory).text =
            java.text.DecimalFormat("#.0").format(GBMemory) + "G"

        //已使用内存
        val usedMemorySize = getTotalMemory() - getAvailMemory()
        //已使用内存/总共内存
        findViewById<TextView>(R.id.tv_used_Memory).text =
            java.text.DecimalFormat("#.0").format(usedMemorySize * 100f / getTotalMemory()) + "%"
        // Example for showScreenSize: 1080 px at 400 xdpi is 2.7 in and 2340 px at 400 ydpi is
        // 5.85 in, so the diagonal is sqrt(7.29 + 34.2225) ≈ 6.44, shown as "6.4IN".
        showScreenSize()
        // There are three paths. If the permission is granted the cameras are read. If the saved
        // flag shows an earlier refusal, "--" is shown. Otherwise the explanatory dialog appears,
        // and cancelling it sets the flag.
        if (ContextCompat.checkSelfPermission(
                this, permissions[0]
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            updateCameraSize(true)
        } else {
            if (PowerPrefs.getBoolean("isCameraRequest")) {
                updateCameraSize(false)
            } else {
                val getPermissionDialog =
                    com.xt.powersave.relaxed.dialog.PermissionDialog(this)
                getPermissionDialog.setListener(object : com.xt.powersave.relaxed.dialog.PermissionDialog.Listener {
                    override fun onCancel() {
                        PowerPrefs.put("isCameraRequest", true)
                        findViewById<TextView>(R.id.tv_camera_size).text = "--"
                    }

                    override fun onConfirm() {
                        requestCameraPermission()
                    }
                })
                getPermissionDialog.show()
            }
        }


        // Must run before the next two statements, because it is what fills ipAddress and netMask.
        findViewById<TextView>(R.id.tv_network_state).text = getNetworkType(this)
        findViewById<TextView>(R.id.tv_network_ip).text =
            if (ipAddress.isEmpty()) "0.0.0.0" else ipAddress
        findViewById<TextView>(R.id.tv_network_mask).text =
            if (netMask.isEmpty()) "0.0.0.0" else netMask

        findViewById<TextView>(R.id.tv_cpu).text = getCpuAbi()

        findViewById<TextView>(R.id.tv_cpu_count).text =
            (Runtime.getRuntime().availableProcessors()).toString()

        // Unlike the storage figures, this divides by decimal 10^9, so 4294967296 bytes of RAM
        // shows as "4.29G".
        findViewById<TextView>(R.id.tv_used_memory).text =
            java.text.DecimalFormat("#.00").format(getTotalMemory() * 1f / 1000000000) + "G"

        Log.e("123:", "${getTotalMemory()} == ${getAvailableStorage()}")
        //可用存储/总共存储
        findViewById<TextView>(R.id.tv_av_tot_memory).text =
            java.text.DecimalFormat("#.0").format(GBMemory) + "G可用; " + java.text.DecimalFormat("#.0")
                .format(getTotalStorage() * 1f / (1 shl 30)) + "G总共"
    }


    /**
     * Reads the ro.product.cpu.abi property and reduces it to one of four labels. "x86" is tested
     * first, so "x86_64" also maps to "x86". If the command prints nothing, readLine returns null
     * and the non-null assignment throws. That exception, like any other, is swallowed, and the
     * default "armeabi" is returned.
     */
    private fun getCpuAbi(): String {
        var api = "armeabi"
        try {
            val process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi")
            val inputStream: InputStream = process.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))

            val line: String = reader.readLine()
            reader.close()
            process.destroy()
            if (line.contains("x86")) {
                api = "x86"
            } else if (line.contains("armeabi-v7a")) {
                api = "armeabi-v7a"
            } else if (line.contains("arm64-v8a")) {
                api = "arm64-v8a"
            } else {
                api = "armeabi"
            }
        } catch (e: Exception) {
        }
        return api
    }

    /**
     * Returns a label rather than a type constant. With no active or available network it gives
     * the no-network label. Wi-Fi that is connected or connecting wins over mobile and also
     * records the Wi-Fi IP and netmask. A mobile network is labelled by its TelephonyManager type,
     * and any type not listed falls back to the no-network label.
     */
    private fun getNetworkType(context: Context): String {
        var netWorkType = "无网络"
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isAvailable) {
            return netWorkType
        }
        val wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (wifiNetworkInfo != null && (NetworkInfo.State.CONNECTED == wifiNetworkInfo.state || NetworkInfo.State.CONNECTING == wifiNetworkInfo.state)) {
            // Wi-Fi
            netWorkType = "WiFi"
            val wifiAdmin = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiAdmin.connectionInfo
            val ipAddress = wifiInfo.ipAddress
            this.ipAddress = intToIp(ipAddress)
            // The DHCP netmask uses the same packed byte order as the Wi-Fi address, so it goes
            // through the same conversion.
            this.netMask = intToIp(wifiAdmin.dhcpInfo.netmask)
            return netWorkType
        }

        var mobileNetWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        // The mobile IP is looked up only when the mobile network reports connected, but the
        // generation label is still derived whenever mobile info exists.
        if (mobileNetWorkInfo?.isConnected == true) {
            this.ipAddress = getLocalIpAddress()
        }
        if (mobileNetWorkInfo != null) {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkType = manager.networkType
            return when (networkType) {
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_EHRPD -> {
                    // 3G
                    netWorkType = "3G"
                    netWorkType
                }
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN -> {
                    // 2G
                    netWorkType = "2G"
                    netWorkType
                }
                // Both LTE and the raw type value 19 are shown as 4G.
                TelephonyManager.NETWORK_TYPE_LTE,
                19 -> {
                    netWorkType = "4G"
                    netWorkType
                }
                //5G
                TelephonyManager.NETWORK_TYPE_NR -> {
                    netWorkType = "5G"
                    netWorkType
                }
                else -> netWorkType
            }
        }
        return netWorkType
    }

    private fun getLocalIpAddress(): String {
        try {
            val en = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in en) {
                val enAddresses = Collections.list(networkInterface.inetAddresses)
                for (inetAddress in enAddresses) {
                    if (!inetAddress.isLoopbackAddress && (inetAddress is Inet4Address)) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: SocketException) {
        }
        return ""
    }

    private fun intToIp(i: Int): String {
        return (i and 0xFF).toString() + "." + (i shr 8 and 0xFF) + "." + (i shr 16 and 0xFF) + "." + (i shr 24 and 0xFF)
    }

    /**
     * If several cameras face the same way, the last one enumerated overwrites the earlier value.
     * The text falls back to "--" unless both a back and a front reading are non-zero.
     */
    private fun updateCameraSize(isPermission: Boolean) {
        if (isPermission) {
            var backCameraSize = 0
            var frontCameraSize = 0
            Camera.getNumberOfCameras().let {
                for (i in 0 until it) {
                    val info = Camera.CameraInfo()
                    Camera.getCameraInfo(i, info)
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        backCameraSize = getCameraPixels(i)
                    } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        frontCameraSize = getCameraPixels(i)
                    }
                }
            }
            if (backCameraSize == 0 || frontCameraSize == 0) {
                findViewById<TextView>(R.id.tv_camera_size).text = "--"
            } else {
                // getCameraPixels returns megapixels times 100, so dividing by 100 gives whole
                // megapixels. For example, 1200 becomes "12MP" and 1250 is truncated to 12.
                findViewById<TextView>(R.id.tv_camera_size).text =
                    "${backCameraSize / 100}MP+${frontCameraSize / 100}MP"
            }
        } else {
            findViewById<TextView>(R.id.tv_camera_size).text = "--"
        }
    }

    /**
     * 获取最大的相机像素
     */
    fun getCameraPixels(id: Int): Int {
        var total = 0
        val camera = Camera.open(id)
        val parameters = camera.parameters
        parameters.set("camera-id", 1)
        val picturesSizes = parameters.supportedPictureSizes
        if (null != picturesSizes) {
            val widths = IntArray(picturesSizes.size)
            val heights = IntArray(picturesSizes.size)
            for (i in picturesSizes.indices) {
                val size = picturesSizes[i]
                heights[i] = size.height
                widths[i] = size.width
            }
            val picsMaxHeight = maxValue(heights)
            val picsMaxWidth = maxValue(widths)
            total = picsMaxHeight * picsMaxWidth
            camera.release()
        }
        return total / 10000
    }

    /**
     * Returns the largest element: the first element seeds the result and later ones replace it
     * only when strictly larger. An empty array gives 0.
     */
    private fun maxValue(array: IntArray): Int {
        var maxnumber = 0
        var temAllResult = 0
        for (j in array.indices) {
            if (j == 0) {
                maxnumber = array[j]
                temAllResult = array[j]
            } else {
                if (array[j] > maxnumber) {
                    maxnumber = array[j]
                    temAllResult = array[j]
                }
            }
        }
        return temAllResult
    }

    private fun showScreenSize() {
        val dm = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)
        val point = Point()
        this.windowManager.defaultDisplay.getSize(point)
        // Pixel counts divided by physical dots per inch give the width and height in inches;
        // their hypotenuse is the diagonal.
        val x = (point.x / dm.xdpi).toDouble()
        val y = (point.y / dm.ydpi).toDouble()
        val result = sqrt(x * x + y * y);
        findViewById<TextView>(R.id.tv_size).text =
            java.text.DecimalFormat("#.0").format(result) + "IN"
        // Resolution is written height first, for example "2340*1080".
        findViewById<TextView>(R.id.tv_wh).text = "${point.y}*${point.x}"
    }

    /**
     * Asks for each permission in the array through RxPermissions and handles each result as it
     * arrives. A grant reads the cameras; a denial saves the same refusal flag as the dialog's
     * cancel and shows "--".
     */
    private fun requestCameraPermission() {
        val permissionResults = com.tbruyelle.rxpermissions2.RxPermissions(this)
            .requestEach(*permissions)
        permissionResults.subscribe { permission ->
            if (permission.granted) {
                updateCameraSize(true)
            } else {
                PowerPrefs.put("isCameraRequest", true)
                updateCameraSize(false)
            }
        }
    }

    private fun getAvailMemory(): Long {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Free RAM in bytes as reported by ActivityManager; initData subtracts it from
        // getTotalMemory for the used percentage. For example, 4000000000 total and 1000000000
        // free gives "75.0%".
        return mi.availMem
    }

    /**
     * 系统总内存
     *
     * @return 系统总内存
     */
    private fun getTotalMemory(): Long {
        var bytes_total = 0L
        try {
            val reader = FileReader("/proc/meminfo")
            val br = BufferedReader(reader, 8192)
            // Only the first line of /proc/meminfo is read. A line such as "MemTotal: 3891234 kB"
            // splits on whitespace into three tokens, and the second token times 1024 gives the
            // byte count.
            br.readLine().split("\\s+".toRegex()).also { array ->
                if (array.size > 1) {
                    bytes_total = array[1].toLong() * 1024
                }
            }
            br.close()
        } catch (e: IOException) {
        }
        // Returns 0 if the file cannot be read or the first line has fewer than two tokens.
        return bytes_total
    }

    /**
     * Get the available storage of the data partition, in B
     * 获取设备的可用存储大小
     *
     * @return available storage
     */
    fun getAvailableStorage(): Long {
        val dataDir = Environment.getDataDirectory()
        val statFs = StatFs(dataDir.path)
        // Both counts are widened to Long before multiplying, so the byte total of a large
        // partition does not overflow Int.
        val blockSize = statFs.blockSize.toLong()
        val availableBlocks = statFs.availableBlocks.toLong()
        return availableBlocks * blockSize
    }

    /**
     * Get the total storage of the data partition, in B
     * 获取设备的总存储大小
     *
     * @return total storage
     */
    fun getTotalStorage(): Long {
        // Uses the same data-partition StatFs as getAvailableStorage, but with the total block
        // count, so the two can be compared as free and total.
        val dataDir = Environment.getDataDirectory()
        val statFs = StatFs(dataDir.path)
        val blockSize = statFs.blockSize.toLong()
        val totalBlocks = statFs.blockCount.toLong()
        return totalBlocks * blockSize
    }
}
