/*
 * Persists whether the agreement was accepted in the app_config preferences, read on each access
 * and false until set.
 */
package com.xt.powersave.relaxed.agreement

import com.xt.powersave.relaxed.util.SharedPrefs

object Agreement {
    var agreed: Boolean
        get() {
            return SharedPrefs.getInstance("app_config").getBoolean("agreement_status", false)
        }
        set(value) {
            SharedPrefs.getInstance("app_config").put("agreement_status", value)
        }

}
