/*
 * Runtime exception holding an integer code, with the given error text as its message.
 */
package com.xt.powersave.relaxed.apix

class RelaxApiException(private var code:Int,private var errorMessage:String) : RuntimeException() {
    override val message: String
        get() = errorMessage
}
