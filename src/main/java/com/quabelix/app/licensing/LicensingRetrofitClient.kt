package com.quabelix.app.licensing

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Licensing server client. The system property quabelix.licensing.url replaces the base URL, and
 * it is read on each access.
 */
object LicensingRetrofitClient {
    private const val BASE_URL = "https://licensing.publisher.example/"

    private val json = Json { ignoreUnknownKeys = true }

    val api: LicensingApiService
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("quabelix.licensing.url") ?: BASE_URL)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(LicensingApiService::class.java)
}
