/*
 * Declares Retrofit POST endpoints for license lookup and validation; both return the raw
 * Response, so callers read status codes and error bodies themselves.
 */
package com.quabelix.app.licensing

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * API service interface for QuabeLix licensing endpoints.
 */
interface LicensingApiService {

    /**
     * Resolves a short code to a full key; LicenseValidator then validates the returned
     * licenseKey, or jwt if licenseKey is absent.
     */
    @POST("api/licenses/lookup")
    suspend fun lookupLicenseByCode(
        @Body request: LicenseLookupRequest
    ): Response<LicenseLookupResponse>

    @POST("api/licenses/validate")
    suspend fun validateLicense(
        @Body request: LicenseValidateRequest
    ): Response<LicenseValidateResponse>
}
