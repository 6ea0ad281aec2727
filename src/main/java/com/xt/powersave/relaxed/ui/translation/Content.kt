/*
 * Immutable data holder; @Keep stops code shrinking from renaming its six properties.
 */
package com.xt.powersave.relaxed.ui.translation

import androidx.annotation.Keep

@Keep
data class Content(
    val dst: String,
    val lineCount: Int,
    val pasteImg: String,
    val points: List<Point>,
    val rect: String,
    val src: String
)
