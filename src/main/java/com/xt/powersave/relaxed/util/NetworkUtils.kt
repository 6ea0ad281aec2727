package com.xt.powersave.relaxed.util

import android.content.Context
import android.net.ConnectivityManager
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.bean.base.RelaxResultData

object NetworkUtils {

    /** True when the system reports a connected active network. */
    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val manager = RelaxMyApplication.appContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Runs a remote call; an exception thrown by [block] comes back as RelaxResultData.Error.
     */
    suspend fun <T> execute(block: suspend () -> RelaxResultData<T>): RelaxResultData<T> {
        return try {
            block()
        } catch (e: Exception) {
            RelaxResultData.Error(e)
        }
    }
}
