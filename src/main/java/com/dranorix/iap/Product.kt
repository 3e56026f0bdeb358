/*
 * Pairs a product identifier with its type, as JsonParser.products reads them.
 */
package com.dranorix.iap

internal data class Product(
    val productId: String,
    val productType: String
)
