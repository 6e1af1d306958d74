/*
 * Retrofit interface that fetches the version JSON and returns it as an HTTP response carrying
 * UpdateInfo.
 */
package com.quabelix.app.update

import retrofit2.Response
import retrofit2.http.GET

interface UpdateApiService {
    /**
     * The path has no leading slash, so Retrofit resolves it relative to the base URL.
     */
    @GET("quabelix/version.json")
    suspend fun checkForUpdate(): Response<UpdateInfo>
}
