/*
 * Holds one APK's identity, version, size, hashes and permissions. The label and version name may
 * be null.
 */
package com.quabelix.app.models

data class ApkInfo(
    val appLabel: String?,
    val packageName: String,
    val versionName: String?,
    val versionCode: Long,
    val sizeBytes: Long,
    val sha256: String,
    val signatureHash: String,
    val permissions: List<String>
)
