package com.quabelix.app.ui

import com.quabelix.app.models.ApkInfo
import com.quabelix.app.models.virustotal.LastAnalysisStats

/**
 * One VirusTotal lookup as one result. A rejected key, an HTTP error or no network is thrown with
 * its message.
 */
object VirusTotalScanner {
    suspend fun scan(apkInfo: ApkInfo, apiKey: String): VirusTotalScanResult {
        val (status, stats) = fetchVirusTotalStats(apkInfo, apiKey).getOrThrow()
        return VirusTotalScanResult(status, stats)
    }
}

/**
 * Stats are null when VirusTotal has no record of the file.
 */
data class VirusTotalScanResult(
    val status: ScanStatus,
    val stats: LastAnalysisStats?
) {
    val malicious: Int get() = stats?.malicious ?: 0
    val suspicious: Int get() = stats?.suspicious ?: 0

    fun summary(): String {
        val s = stats ?: return "Not in VirusTotal database"
        val engines = s.malicious + s.suspicious + s.undetected + s.harmless + s.timeout
        return "VirusTotal: ${s.malicious} malicious, ${s.suspicious} suspicious of $engines engines"
    }

    fun toLogMessage(packageName: String): String = "Scan complete for $packageName: ${status.name} (${summary()})"
}
