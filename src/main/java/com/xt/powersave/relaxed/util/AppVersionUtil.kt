package com.xt.powersave.relaxed.util

import com.xt.powersave.relaxed.app.RelaxMyApplication

object AppVersionUtil {

    /** The installed version name, such as "1.0.0"; "" when the package cannot be read. */
    @JvmStatic
    fun getVersionName(): String {
        val context = RelaxMyApplication.appContext()
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
