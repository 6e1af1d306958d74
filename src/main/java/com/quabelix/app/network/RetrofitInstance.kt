package com.quabelix.app.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * VirusTotal v3 client. The system property quabelix.virustotal.url replaces the base URL, and it
 * is read on each access.
 */
object RetrofitInstance {
    private const val BASE_URL = "https://www.virustotal.com/api/v3/"

    // The report holds far more keys than the models declare.
    private val json = Json { ignoreUnknownKeys = true }

    val api: VirusTotalApiService
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("quabelix.virustotal.url") ?: BASE_URL)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(VirusTotalApiService::class.java)
}
