package com.xt.powersave.relaxed.ui.web

import android.content.Context
import android.content.Intent

object RelaxWebHelper {

    /**
     * Opens RelaxH5Activity on the agreement page stored under [key] ("user_agreement",
     * "privacy_agreement", "sdk_list_agreement", "detailed_list_agreement"). A [type] of 0 makes
     * the page fetch the agreement list first; otherwise a stored URL is shown directly.
     */
    @JvmStatic
    fun showAgreementPage(context: Context, key: String, title: String, type: Int) {
        val intent = Intent(context, RelaxH5Activity::class.java)
        intent.putExtra("url", key)
        intent.putExtra("title", title)
        intent.putExtra("type", type)
        context.startActivity(intent)
    }
}
