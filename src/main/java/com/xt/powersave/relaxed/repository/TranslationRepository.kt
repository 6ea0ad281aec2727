package com.xt.powersave.relaxed.repository

import com.xt.powersave.relaxed.repository.datasource.RelaxRemoteDataSource

/**
 * Declared in the app modules beside the other repositories; the translation calls go through
 * CameraRepository.
 */
class TranslationRepository(private val dataSource: RelaxRemoteDataSource)
