package com.quabelix.app.update

import kotlinx.serialization.Serializable

/**
 * One line of a changelog entry.
 */
@Serializable
data class ChangeItem(
    val text: String
)
