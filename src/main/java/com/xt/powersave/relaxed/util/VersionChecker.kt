package com.xt.powersave.relaxed.util

object VersionChecker {

    /**
     * Whether [remote] is a later version than [current], comparing dotted numbers part by part
     * ("1.10" is after "1.9"; a missing part counts as 0). A part that is not a number counts as 0.
     */
    @JvmStatic
    fun isNewer(current: String?, remote: String?): Boolean {
        if (current.isNullOrBlank() || remote.isNullOrBlank()) return false
        val a = current.trim().split(".")
        val b = remote.trim().split(".")
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i)?.toIntOrNull() ?: 0
            val y = b.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return y > x
        }
        return false
    }
}
