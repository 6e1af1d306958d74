package com.quabelix.app.licensing

import kotlinx.serialization.Serializable

/**
 * Product information.
 */
@Serializable
data class ProductInfo(
    val id: String? = null,
    val name: String? = null,
    val slug: String? = null
)
