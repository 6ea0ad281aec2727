package com.xt.powersave.relaxed.util

import android.os.SystemClock
import android.view.View

/**
 * Binds click actions to views; a second click within [INTERVAL] ms of the last accepted one on
 * the same view is dropped, so a double tap starts a screen or a request only once.
 */
object ActionHost {

    private const val INTERVAL = 1000L

    fun interface ActionCallback {
        fun onAction()
    }

    @JvmStatic
    fun bind(view: View?, callback: ActionCallback) {
        var last = 0L
        view?.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (last == 0L || now - last >= INTERVAL) {
                last = now
                callback.onAction()
            }
        }
    }
}
