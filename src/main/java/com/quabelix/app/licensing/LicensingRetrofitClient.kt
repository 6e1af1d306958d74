package com.quabelix.app.licensing

import com.quabelix.app.network.RetrofitInstance

/**
 * Licensing server client. The system property quabelix.licensing.url replaces the base URL, and
 * it is read on each access.
 */
object LicensingRetrofitClient {
    private const val BASE_URL = "https://licensing.publisher.example/"

    val api: LicensingApiService
        get() = RetrofitInstance.create(LicensingApiService::class.java, System.getProperty("quabelix.licensing.url") ?: BASE_URL)
}
