package com.xt.powersave.relaxed.vm

import com.xt.powersave.relaxed.repository.SettingsRepository
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel

/**
 * Declared in the app modules for the splash screen, which fetches its agreement list itself;
 * it has no calls of its own yet.
 */
class RelaxSplashViewModel(private val repository: SettingsRepository) : RelaxBaseViewModel()
