/*
 * Declares the Koin dependency graph: view models in one module, and a remote data source plus
 * repositories as shared singletons in another, both exported together as one list for startup.
 */
package com.xt.powersave.relaxed.app

import com.xt.powersave.relaxed.repository.CameraRepository
import com.xt.powersave.relaxed.repository.SensorRepository
import com.xt.powersave.relaxed.repository.SettingsRepository
import com.xt.powersave.relaxed.repository.TranslationRepository
import com.xt.powersave.relaxed.repository.datasource.RelaxRemoteDataSource
import com.xt.powersave.relaxed.vm.RelaxFeedbackViewModel
import com.xt.powersave.relaxed.vm.RelaxMainViewModel
import com.xt.powersave.relaxed.vm.RelaxSplashViewModel
import com.xt.powersave.relaxed.vm.RelaxTranslationViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Each get() resolves a constructor argument by type, so a matching definition must be registered
 * in a loaded module.
 */
private val viewModelModule = module {
    viewModel { RelaxFeedbackViewModel(get()) }
    viewModel { RelaxSplashViewModel(get()) }
    viewModel { RelaxMainViewModel(get()) }
    viewModel { RelaxTranslationViewModel(get()) }
}
private val appModule = module {
    // single creates one instance on first request and reuses it afterwards.
    single { RelaxRemoteDataSource() }
    single { CameraRepository(get()) }
    single { SensorRepository(get()) }
    single { SettingsRepository(get()) }
    single { TranslationRepository(get()) }
}
/**
 * A get() with no matching definition fails only when that instance is first created.
 */
val modules = listOf(viewModelModule, appModule)
