package com.dranorix.iap

data class BillingFlow(
    val isOfferPersonalized: Boolean,
    val obfuscatedAccountId: String,
    val obfuscatedProfileId: String,
    val productDetailsParamsList: List<ProdDetails>,
)
