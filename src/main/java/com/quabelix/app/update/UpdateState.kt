/*
 * Sealed set of update-flow states; Available and ReadyToInstall carry the update info,
 * Downloading carries percent and byte counts, and Error carries a message.
 */
package com.quabelix.app.update

/**
 * Represents the possible states of the in-app update process.
 */
sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    data class Available(val updateInfo: UpdateInfo) : UpdateState()
    data class Downloading(
        val progress: Int,
        val totalBytes: Long,
        val downloadedBytes: Long
    ) : UpdateState()
    data class ReadyToInstall(val apkPath: String, val updateInfo: UpdateInfo) : UpdateState()
    data class Error(val message: String) : UpdateState()
    object UpToDate : UpdateState()
}
