/*
 * Serializable changelog record pairing a version name and code with a date string and its change
 * items.
 */
package com.quabelix.app.update

import kotlinx.serialization.Serializable

@Serializable
data class ChangelogEntry(
    val version: String,
    val versionCode: Int,
    val date: String,
    val changes: List<ChangeItem>
)
