package com.xt.powersave.relaxed.repository

import com.xt.powersave.relaxed.repository.datasource.RelaxRemoteDataSource

/**
 * Declared in the app modules beside the other repositories; it has no calls of its own yet.
 */
class SensorRepository(private val dataSource: RelaxRemoteDataSource)
