package com.xt.powersave.relaxed.check

object PhoneChecker {

    private val MOBILE = Regex("^1[3-9]\\d{9}$")

    /** Whether [phone] is a mainland China mobile number: 11 digits, starting with 13–19. */
    @JvmStatic
    fun isValid(phone: String?): Boolean = phone != null && MOBILE.matches(phone)
}
