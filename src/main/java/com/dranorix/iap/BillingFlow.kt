/*
 * Holds purchase-flow parameters as one immutable value with generated equality.
 */
package com.dranorix.iap

internal data class BillingFlow(
    val isOfferPersonalized: Boolean,
    val obfuscatedAccountId: String,
    val obfuscatedProfileId: String,
    val productDetailsParamsList: List<ProdDetails>,
)
