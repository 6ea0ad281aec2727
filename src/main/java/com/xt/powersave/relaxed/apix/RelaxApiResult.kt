package com.xt.powersave.relaxed.apix

/**
 * The backend's reply envelope: code 200 means success for the backend calls, code 0 for the
 * picture translation call; data holds the payload.
 */
data class RelaxApiResult<T>(val code: Int, val message: String, val data: T)
