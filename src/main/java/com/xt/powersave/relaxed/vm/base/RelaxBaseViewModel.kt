package com.xt.powersave.relaxed.vm.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class RelaxBaseViewModel : ViewModel() {

    /** Runs [block] on the main thread in this view model's scope, cancelled when it is cleared. */
    fun launchUI(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch { block() }
}
