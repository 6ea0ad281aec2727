package com.xt.powersave.relaxed.util

object NullCheckUtils {

    /** True for null, an empty char sequence, an empty collection or an empty map. */
    @JvmStatic
    fun isEmpty(obj: Any?): Boolean = when (obj) {
        null -> true
        is CharSequence -> obj.isEmpty()
        is Collection<*> -> obj.isEmpty()
        is Map<*, *> -> obj.isEmpty()
        else -> false
    }
}
