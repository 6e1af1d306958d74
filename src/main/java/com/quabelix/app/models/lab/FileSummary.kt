/*
 * Counts and named lists that summarize an archive's entries, including those flagged as
 * suspicious.
 */
package com.quabelix.app.models.lab

data class FileSummary(
    val totalEntries: Int,
    val dexFiles: Int,
    val nativeLibraries: List<String>,
    val assetEntries: List<String>,
    val suspiciousEntries: List<String>
)
