/*
 * Holds one language entry, with content as its name and lable as its code.
 */
package com.xt.powersave.relaxed.ui.translation

data class TranslationBean(val content:String,val lable:String)
