/*
 * The kinds that an ArchiveEntry's type field can take.
 */
package com.quabelix.app.models.lab

enum class ArchiveEntryType {
    DEX,
    NATIVE,
    TEXT,
    ASSET,
    RESOURCE,
    CERTIFICATE,
    OTHER
}
