/*
 * Wraps the top-level data object of a response for kotlinx.serialization decoding.
 */
package com.quabelix.app.models.virustotal

import kotlinx.serialization.Serializable

@Serializable
data class VirusTotalResponse(val data: Data)
