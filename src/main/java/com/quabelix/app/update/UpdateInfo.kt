/*
 * Holds update metadata decoded with kotlinx.serialization, where versionCode, versionName and
 * apkUrl must be present in the input.
 */
package com.quabelix.app.update

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input and then become null, false or an empty
 * changelog.
 */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseDate: String? = null,
    val apkSizeBytes: Long? = null,
    val sha256: String? = null,
    val forceUpdate: Boolean = false,
    val minSupportedVersion: Int? = null,
    val changelog: List<ChangelogEntry> = emptyList(),
)
