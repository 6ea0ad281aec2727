package com.xt.powersave.relaxed.apix

/**
 * Resolves a service key to the base URL Retrofit uses. Every key resolves to the app backend,
 * whose address comes from the JVM system property `relax.api.host`.
 */
object RelaxApiHost {

    private const val DEFAULT_HOST = "http://localhost:8080/"

    /** The base URL for [key]; it must end with "/" for Retrofit. */
    @JvmStatic
    fun getHost(key: Int): String = System.getProperty("relax.api.host", DEFAULT_HOST)
}
