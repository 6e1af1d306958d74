/*
 * One file inside an archive, with its size, its kind and an optional text preview.
 */
package com.quabelix.app.models.lab

data class ArchiveEntry(
    val path: String,
    val sizeBytes: Long,
    val type: ArchiveEntryType,
    val preview: String?
)
