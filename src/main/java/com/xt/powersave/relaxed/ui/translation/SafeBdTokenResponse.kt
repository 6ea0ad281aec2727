/*
 * Holds one nullable access_token string; @Keep preserves its name from shrinking.
 */
package com.xt.powersave.relaxed.ui.translation

import androidx.annotation.Keep

@Keep
class SafeBdTokenResponse {
    var access_token: String? = null
}
