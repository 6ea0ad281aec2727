package com.xt.powersave.relaxed.util

/**
 * The app's key-value settings (modes, toggles, agreement URLs, counters).
 */
object PowerPrefs {

    private val prefs get() = SharedPrefs.getInstance("power_prefs")

    @JvmStatic
    fun put(key: String, value: Any?) = prefs.put(key, value)

    @JvmStatic
    @JvmOverloads
    fun getInt(key: String, def: Int = 0): Int = prefs.getInt(key, def)

    @JvmStatic
    @JvmOverloads
    fun getLong(key: String, def: Long = 0L): Long = prefs.getLong(key, def)

    @JvmStatic
    @JvmOverloads
    fun getBoolean(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)

    @JvmStatic
    @JvmOverloads
    fun getString(key: String, def: String = ""): String = prefs.getString(key, def)
}
