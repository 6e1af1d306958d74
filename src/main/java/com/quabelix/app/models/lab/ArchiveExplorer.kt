/*
 * Wraps a list of archive entries as a single value.
 */
package com.quabelix.app.models.lab

data class ArchiveExplorer(
    val entries: List<ArchiveEntry>
)
