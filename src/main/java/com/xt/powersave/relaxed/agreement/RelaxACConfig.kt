package com.xt.powersave.relaxed.agreement

import android.content.Context
import android.net.wifi.WifiManager
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.util.SharedPrefs

/**
 * App state kept between screens: the settings check box, the last battery temperature, the
 * last charge duration and the last measured speed.
 */
class RelaxACConfig private constructor() {

    private val prefs get() = SharedPrefs.getInstance("app_config")

    fun isAccepted(): Boolean = prefs.getBoolean("accepted", false)

    fun setAccepted(accepted: Boolean) = prefs.put("accepted", accepted)

    /** The last battery temperature in °C, as the battery view model last read it. */
    fun getTemperature(): Float = prefs.getString("temperature", "0").toFloatOrNull() ?: 0f

    fun setTemperature(temperature: Float) = prefs.put("temperature", temperature.toString())

    fun setHours(hours: Float) = prefs.put("hours", hours.toString())

    fun setLastSpeed(speed: Float) = prefs.put("last_speed", speed.toString())

    /** The name of the connected Wi-Fi network, without quotes; "" when none is known. */
    fun getWifiName(): String {
        val wifi = RelaxMyApplication.appContext().applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return ""
        val ssid = try { wifi.connectionInfo?.ssid } catch (e: SecurityException) { null } ?: return ""
        return if (ssid == WifiManager.UNKNOWN_SSID) "" else ssid.removeSurrounding("\"")
    }

    companion object {
        private val instance = RelaxACConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
