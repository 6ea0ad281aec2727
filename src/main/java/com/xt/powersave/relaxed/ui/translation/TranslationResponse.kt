/*
 * Holds one translation response as six read-only properties, compared by value.
 */
package com.xt.powersave.relaxed.ui.translation

data class TranslationResponse(
    val content: List<Content>,
    val from: String,
    val pasteImg: String,
    val sumDst: String,
    val sumSrc: String,
    val to: String
)
