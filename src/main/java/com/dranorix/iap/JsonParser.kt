/*
 * Converts JSON strings into Google Play Billing request objects, all read through one shared
 * Jackson mapper. products builds the product list for a details query. billingFlowParams needs a
 * map of ProductDetails already fetched by the caller, because it looks up each requested
 * productId there. queryPurchasesParams reads only a product type. Malformed JSON raises Jackson
 * exceptions to the caller.
 */
package com.dranorix.iap

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

internal class JsonParser {

    data class QueryPurchasesParameters(
        val productType: String
    )

    private val mapper = jacksonObjectMapper()

    /**
     * Expects a JSON array of objects with productId and productType and keeps their order; an
     * empty array gives an empty list.
     */
    fun products(products: String): List<QueryProductDetailsParams.Product> {
        val returnValue = mutableListOf<QueryProductDetailsParams.Product>()
        for (product in mapper.readValue<List<Product>>(products)) {
            returnValue.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product.productId)
                    .setProductType(product.productType)
                    .build()
            )
        }
        return returnValue
    }

    @Throws(Exception::class)
    fun billingFlowParams(
        billingFlowParams: String,
        productDetailsMap: HashMap<String, ProductDetails>
    ): BillingFlowParams {
        val billingFlow = mapper.readValue<BillingFlow>(billingFlowParams)
        val productDetailsParams = mutableListOf<BillingFlowParams.ProductDetailsParams>()
        // Only each entry's productId is read, and it must be a key in productDetailsMap; one
        // missing id fails the whole call, with no partial result.
        for (product in billingFlow.productDetailsParamsList) {
            val productDetail = productDetailsMap[product.productId]
            if (productDetail == null) {
                throw Exception("Could not find productId: '${product.productId}' in productDetailsMap")
            }
            productDetailsParams.add(
                BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(productDetail)
                    .build()
            )
        }

        return BillingFlowParams.newBuilder()
            .setIsOfferPersonalized(billingFlow.isOfferPersonalized)
            .setObfuscatedAccountId(billingFlow.obfuscatedAccountId)
            .setObfuscatedProfileId(billingFlow.obfuscatedProfileId)
            .setProductDetailsParamsList(productDetailsParams)
            .build()
    }

    @Throws(JsonProcessingException::class)
    fun queryPurchasesParams(queryPurchasesParams: String): QueryPurchasesParams {
        // With the default mapper settings, a JSON field other than productType makes reading fail
        // instead of being ignored.
        val params = mapper.readValue<QueryPurchasesParameters>(queryPurchasesParams)
        return QueryPurchasesParams.newBuilder().setProductType(params.productType).build()
    }
}
