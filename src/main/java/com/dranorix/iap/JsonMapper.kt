/*
 * Turns billing objects into JSON strings with one shared Jackson ObjectMapper, so InAppPurchasing
 * can hand them to page script. The output contains whatever properties Jackson finds through the
 * objects' getters.
 */
package com.dranorix.iap

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.fasterxml.jackson.databind.ObjectMapper

class JsonMapper {

    private val mapper: ObjectMapper = ObjectMapper()

    fun billingResult(billingResult: BillingResult): String {
        return mapper.writeValueAsString(billingResult)
    }

    fun productDetails(productDetails: List<ProductDetails>): String {
        return mapper.writeValueAsString(productDetails)
    }

    /**
     * A null list serializes to the text null.
     */
    fun purchases(purchases: List<Purchase>?): String {
        return mapper.writeValueAsString(purchases)
    }
}
