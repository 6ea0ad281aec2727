package com.xt.powersave.relaxed.config

import com.xt.powersave.relaxed.R

object ThemeConfig {

    /** The theme every screen is created with. */
    @JvmStatic
    fun themeRes(): Int = R.style.AppTheme
}
