package com.xt.powersave.relaxed.bean.base

/**
 * The outcome of a remote call: the data, a thrown or built exception, or a server message.
 */
sealed class RelaxResultData<out T> {

    data class Success<out T>(val data: T) : RelaxResultData<T>()

    data class Error(val exception: Exception) : RelaxResultData<Nothing>()

    data class ErrorMessage(val message: String) : RelaxResultData<Nothing>()
}
