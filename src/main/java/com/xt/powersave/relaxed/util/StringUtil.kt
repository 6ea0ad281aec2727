package com.xt.powersave.relaxed.util

object StringUtil {

    /** Whether [str] is null, empty or only whitespace. */
    @JvmStatic
    fun isBlank(str: String?): Boolean = str.isNullOrBlank()
}
