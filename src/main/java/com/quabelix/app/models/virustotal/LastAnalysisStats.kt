/*
 * Holds five required Int counts with no defaults, so a missing key makes decoding fail.
 */
package com.quabelix.app.models.virustotal

import kotlinx.serialization.Serializable

@Serializable
data class LastAnalysisStats(
    val malicious: Int,
    val suspicious: Int,
    val undetected: Int,
    val harmless: Int,
    val timeout: Int
)
