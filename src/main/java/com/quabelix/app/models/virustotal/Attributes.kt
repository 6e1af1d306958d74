/*
 * Deserializes an attributes object, mapping the snake_case "last_analysis_stats" JSON key to a
 * Kotlin property.
 */
package com.quabelix.app.models.virustotal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Attributes(
    @SerialName("last_analysis_stats") val lastAnalysisStats: LastAnalysisStats
)
