package com.xt.powersave.relaxed.app

import android.app.Application
import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.util.ChannelUtils
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class RelaxMyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        startKoin {
            androidContext(this@RelaxMyApplication)
            modules(modules)
        }
        // The SDK starts only once the user has agreed; before that the splash asks.
        if (Agreement.agreed) initSdk()
    }

    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    /**
     * Starts the analytics SDK; called after consent.
     */
    fun initSdk() {
        UMConfigure.init(this, UMENG_KEY, ChannelUtils.getChannel(this), UMConfigure.DEVICE_TYPE_PHONE, "")
    }

    companion object {
        private const val UMENG_KEY = "relaxed"
        private lateinit var instance: RelaxMyApplication

        /** The application context, for code that has no context of its own. */
        @JvmStatic
        fun appContext(): Context = instance
    }
}
