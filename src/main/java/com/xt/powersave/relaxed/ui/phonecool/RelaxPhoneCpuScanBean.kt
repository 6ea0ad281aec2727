/*
 * One scan step: its label and a mutable completion flag read by the adapter.
 */
package com.xt.powersave.relaxed.ui.phonecool

data class RelaxPhoneCpuScanBean(val content: String,var isComplate: Boolean)
