package com.xt.powersave.relaxed.tools

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.home.RelaxPhoneDetailActivity
import com.xt.powersave.relaxed.util.PowerPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

/** Phone detail: the device figures and the camera permission when it is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class PhoneDetailTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun TextView.str() = text.toString()

    @Test
    fun showsDeviceFigures() {
        // 4096-byte blocks: 16,777,216 in all (64 G), 7,864,320 free for apps (30 G).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16_777_216, 8_000_000, 7_864_320)
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(wifi)
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(InetAddress.getByName("192.168.1.23"))
        })
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply { netmask = 0x00FFFFFF })
        PowerPrefs.put("isCameraRequest", true)

        val activity = Robolectric.buildActivity(RelaxPhoneDetailActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        fun text(id: Int) = activity.findViewById<TextView>(id).str()
        assertEquals(Build.MODEL, text(R.id.tv_model))
        assertEquals("Android ${Build.VERSION.RELEASE}", text(R.id.tv_system_version))
        assertEquals("30.0G", text(R.id.tv_av_Memory))
        assertEquals("30.0G可用; 64.0G总共", text(R.id.tv_av_tot_memory))
        // 1080 x 1920 px at 480 dpi: 2.25 x 4 inches, 4.59 inches across.
        assertEquals("4.6IN", text(R.id.tv_size))
        assertEquals("1920*1080", text(R.id.tv_wh))
        assertEquals("--", text(R.id.tv_camera_size))
        assertEquals("WiFi", text(R.id.tv_network_state))
        assertEquals("192.168.1.23", text(R.id.tv_network_ip))
        assertEquals("255.255.255.0", text(R.id.tv_network_mask))
        assertEquals(Runtime.getRuntime().availableProcessors().toString(), text(R.id.tv_cpu_count))
    }

    @Test
    fun onlineWithoutMobileRadioOrWifiShowsNoMobileType() {
        val ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ethernet)
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        val activity = Robolectric.buildActivity(RelaxPhoneDetailActivity::class.java).setup().get()
        assertEquals("无网络", activity.findViewById<TextView>(R.id.tv_network_state).str())
    }

    @Test
    fun refusedCameraPermissionShowsDashesAndIsNotAskedAgain() {
        // Refused in the app's own dialog.
        val activity = Robolectric.buildActivity(RelaxPhoneDetailActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.tv_permission_cancel).performClick()
        assertEquals("--", activity.findViewById<TextView>(R.id.tv_camera_size).str())
        assertTrue(PowerPrefs.getBoolean("isCameraRequest"))

        val shown = ShadowDialog.getShownDialogs().size
        val again = Robolectric.buildActivity(RelaxPhoneDetailActivity::class.java).setup().get()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals("--", again.findViewById<TextView>(R.id.tv_camera_size).str())
    }

    @Test
    fun cameraPermissionRefusedAtSystemPromptIsRemembered() {
        val activity = Robolectric.buildActivity(RelaxPhoneDetailActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_permission_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PowerPrefs.getBoolean("isCameraRequest"))
        assertEquals("--", activity.findViewById<TextView>(R.id.tv_camera_size).str())
    }
}
