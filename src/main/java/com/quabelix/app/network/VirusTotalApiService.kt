/*
 * Retrofit interface fetching a file report by hash, with the API key in the x-apikey header.
 */
package com.quabelix.app.network

import com.quabelix.app.models.virustotal.VirusTotalResponse
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface VirusTotalApiService {
    @GET("files/{hash}")
    suspend fun getFileReport(
        @Path("hash") hash: String,
        @Header("x-apikey") apiKey: String,
    ): VirusTotalResponse
}
