/*
 * Wraps a single product identifier as a value-compared data class.
 */
package com.dranorix.iap

internal data class ProdDetails(val productId: String)
