package com.xt.powersave.relaxed.util

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import com.xt.powersave.relaxed.app.RelaxMyApplication

object DeviceUtils {

    @JvmStatic
    fun getModel(): String = Build.MODEL ?: ""

    @JvmStatic
    fun getManufacturer(): String = Build.MANUFACTURER ?: ""

    /** The device's Android id, "" when the system gives none. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(): String =
        Settings.Secure.getString(RelaxMyApplication.appContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
