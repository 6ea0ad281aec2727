package com.xt.powersave.relaxed.util

import android.app.Activity

/**
 * The activities now open, so that revoking consent can close all of them.
 */
class ActivityCollector private constructor() {

    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        if (!activities.contains(activity)) activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun finishAll() {
        ArrayList(activities).forEach { if (!it.isFinishing) it.finish() }
        activities.clear()
    }

    companion object {
        private val instance = ActivityCollector()

        @JvmStatic
        fun getInstance() = instance
    }
}
