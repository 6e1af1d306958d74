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

    // Server replies hold more keys than the models declare.
    private val json = Json { ignoreUnknownKeys = true }

    val api: VirusTotalApiService
        get() = create(VirusTotalApiService::class.java, System.getProperty("quabelix.virustotal.url") ?: BASE_URL)

    /** A Retrofit client of [service] at [baseUrl] that reads and writes JSON with kotlinx-serialization. */
    fun <T> create(service: Class<T>, baseUrl: String): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(service)
}
