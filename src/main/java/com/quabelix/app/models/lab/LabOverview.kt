/*
 * Holds the identifying facts of one analyzed package for a lab report, built by copying fields
 * from an ApkInfo.
 */
package com.quabelix.app.models.lab

import com.quabelix.app.models.ApkInfo

data class LabOverview(
  val packageName: String,
  val versionName: String?,
  val versionCode: Long,
  val sha256: String,
  val signatureHash: String,
  val sizeBytes: Long,
) {
  companion object {
    /**
     * Copies each field unchanged, so nullability and types must match ApkInfo's; nothing is
     * hashed or computed here.
     */
    fun fromApkInfo(info: ApkInfo): LabOverview {
      return LabOverview(
        packageName = info.packageName,
        versionName = info.versionName,
        versionCode = info.versionCode,
        sha256 = info.sha256,
        signatureHash = info.signatureHash,
        sizeBytes = info.sizeBytes,
      )
    }
  }
}
