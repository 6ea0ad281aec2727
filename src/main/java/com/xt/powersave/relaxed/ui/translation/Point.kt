package com.xt.powersave.relaxed.ui.translation

import androidx.annotation.Keep

/**
 * One corner of a translated text block in the picture, in pixels.
 */
@Keep
data class Point(
    val x: Int,
    val y: Int
)
