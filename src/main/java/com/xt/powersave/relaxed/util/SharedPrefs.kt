package com.xt.powersave.relaxed.util

import android.content.Context
import android.content.SharedPreferences
import com.xt.powersave.relaxed.app.RelaxMyApplication

/**
 * A named SharedPreferences file; values are stored under their own type.
 */
class SharedPrefs private constructor(name: String) {

    private val prefs: SharedPreferences =
        RelaxMyApplication.appContext().getSharedPreferences(name, Context.MODE_PRIVATE)

    fun put(key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun get(key: String): String = prefs.getString(key, "") ?: ""

    fun getString(key: String, def: String = ""): String = prefs.getString(key, def) ?: def

    fun getBoolean(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)

    fun getInt(key: String, def: Int = 0): Int = prefs.getInt(key, def)

    fun getLong(key: String, def: Long = 0L): Long = prefs.getLong(key, def)

    companion object {
        @JvmStatic
        fun getInstance(name: String = "default_prefs"): SharedPrefs = SharedPrefs(name)
    }
}
