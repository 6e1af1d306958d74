/*
 * Wraps Attributes so that decoding descends from an attributes key to the analysis stats.
 */
package com.quabelix.app.models.virustotal

import kotlinx.serialization.Serializable

@Serializable
data class Data(
    val attributes: Attributes
)
