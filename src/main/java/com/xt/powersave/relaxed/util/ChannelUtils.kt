package com.xt.powersave.relaxed.util

import android.content.Context
import android.content.pm.PackageManager

object ChannelUtils {

    /** The distribution channel from the manifest's UMENG_CHANNEL meta-data; "" when absent. */
    @JvmStatic
    fun getChannel(context: Context): String = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get("UMENG_CHANNEL")?.toString() ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
