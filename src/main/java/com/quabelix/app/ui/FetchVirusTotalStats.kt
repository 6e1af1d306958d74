package com.quabelix.app.ui

import com.quabelix.app.models.ApkInfo
import com.quabelix.app.models.virustotal.LastAnalysisStats
import com.quabelix.app.network.RetrofitInstance
import retrofit2.HttpException

/**
 * Queries the VirusTotal file report for the APK's SHA-256 and maps it to a scan status.
 * A 404 means the file is unknown to VirusTotal and yields [ScanStatus.UNKNOWN] without stats.
 */
internal suspend fun fetchVirusTotalStats(
    apkInfo: ApkInfo,
    apiKey: String
): Result<Pair<ScanStatus, LastAnalysisStats?>> {
    return try {
        val response = RetrofitInstance.api.getFileReport(apkInfo.sha256, apiKey)
        val stats = response.data.attributes.lastAnalysisStats
        val status = if (stats.malicious + stats.suspicious > 0) {
            ScanStatus.DANGEROUS
        } else {
            ScanStatus.CLEAN
        }
        Result.success(status to stats)
    } catch (e: HttpException) {
        when (e.code()) {
            404 -> Result.success(ScanStatus.UNKNOWN to null)
            401, 403 -> Result.failure(IllegalStateException("VirusTotal API key rejected."))
            else -> Result.failure(IllegalStateException("VirusTotal request failed (${e.code()})."))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
