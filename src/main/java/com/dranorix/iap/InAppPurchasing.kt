/*
 * Bridges Google Play Billing to page script. The page passes JSON strings and the names of its
 * own listener objects, and results come back either as returned JSON or later through
 * javascriptCallback on the WebView. startConnection should come first so the client is connected.
 * Product details fetched by queryProductDetailsAsync are cached in productDetailsMap, which
 * launchBillingFlow reads when it builds its parameters, so a product must be queried on this
 * instance before its purchase flow starts.
 */
package com.dranorix.iap

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.fasterxml.jackson.core.JsonProcessingException

class InAppPurchasing(
    private val context: Context,
    private val activity: Activity,
    private val webView: WebView,
    purchasesUpdatedListener: String,
) {

    /**
     * Serializes billing results, purchases and product details to JSON text for the page.
     */
    private val jsonMapper: JsonMapper = JsonMapper()
    /**
     * Turns the page's JSON arguments into billing parameter objects.
     */
    private val jsonParser: JsonParser = JsonParser()
    /**
     * Keyed by productId. It is written only in the product-details callback, where a repeated id
     * overwrites the earlier entry, and it is never cleared.
     */
    private val productDetailsMap: HashMap<String, ProductDetails> = HashMap()

    /**
     * Built when the object is created. Every purchase update, including ones started by
     * launchBillingFlow, is sent to the listener named at construction as onPurchasesUpdated with
     * the result and purchases JSON.
     */
    private val billingClient: BillingClient = BillingClient
        .newBuilder(context)
        .setListener { billingResult, purchases ->
            val jsonBillingResult = jsonMapper.billingResult(billingResult)
            val jsonPurchases = jsonMapper.purchases(purchases)
            webView.javascriptCallback(
                purchasesUpdatedListener,
                "onPurchasesUpdated",
                jsonBillingResult,
                jsonPurchases,
            )
        }
        .enablePendingPurchases()
        .build()

    @JavascriptInterface
    fun startConnection(billingClientStateListener: String) {
        // The setup outcome is not returned here; it arrives later on the named listener.
        nativeStartConnection(billingClientStateListener)
    }

    @JavascriptInterface
    fun isFeatureSupported(feature: String): String {
        // Answers synchronously, so the result JSON is the return value rather than a callback.
        val billingResult = billingClient.isFeatureSupported(feature)
        return jsonMapper.billingResult(billingResult)
    }

    @JavascriptInterface
    fun queryProductDetailsAsync(
        products: String,
        productDetailsResponseListener: String,
    ): String {
        val productDetailsList = jsonParser.products(products)
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productDetailsList).build()
        nativeQueryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener)
        // Returned before any details exist; the page gets them only through
        // onProductDetailsResponse.
        return "ok"
    }

    @JavascriptInterface
    @Throws(JsonProcessingException::class)
    fun queryPurchasesAsync(
        queryPurchasesParams: String,
        purchasesResponseListener: String,
    ) {
        val params = jsonParser.queryPurchasesParams(queryPurchasesParams)
        // Results go to the named listener as onQueryPurchasesResponse with the result and
        // purchases JSON.
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            val jsonBillingResult = jsonMapper.billingResult(billingResult)
            val jsonPurchases = jsonMapper.purchases(purchases)
            webView.javascriptCallback(
                purchasesResponseListener,
                "onQueryPurchasesResponse",
                jsonBillingResult,
                jsonPurchases,
            )
        }
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun launchBillingFlow(billingFlowParams: String): String {
        // The parser receives the cache so it can attach ProductDetails previously fetched for the
        // requested products.
        val params = jsonParser.billingFlowParams(billingFlowParams, productDetailsMap)
        val billingResult = billingClient.launchBillingFlow(activity, params)
        // This only reports whether the flow launched; the purchase itself is reported through the
        // client listener.
        return jsonMapper.billingResult(billingResult)
    }

    @JavascriptInterface
    fun acknowledgePurchase(
        purchaseToken: String,
        acknowledgePurchaseResponseListener: String,
    ) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // The acknowledgement status arrives asynchronously on the named listener as
        // onAcknowledgePurchaseResponse.
        billingClient.acknowledgePurchase(
            params,
        ) { billingResult ->
            val jsonBillingResult = jsonMapper.billingResult(billingResult)
            webView.javascriptCallback(
                acknowledgePurchaseResponseListener,
                "onAcknowledgePurchaseResponse",
                jsonBillingResult,
            )
        }
    }

    @JavascriptInterface
    fun consumeAsync(
        purchaseToken: String,
        consumeResponseListener: String,
    ) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient.consumeAsync(
            params,
        ) { billingResult, responsePurchaseToken ->
            val jsonBillingResult = jsonMapper.billingResult(billingResult)
            // The token is wrapped in single quotes, so abc becomes 'abc', while the other
            // arguments are passed as JSON text unchanged.
            val fmtResponsePurchaseToken = "'$responsePurchaseToken'"
            webView.javascriptCallback(
                consumeResponseListener,
                "onConsumeResponse",
                jsonBillingResult,
                fmtResponsePurchaseToken,
            )
        }
    }

    private fun nativeStartConnection(billingClientStateListener: String) {
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val jsonBillingResult = jsonMapper.billingResult(billingResult)
                    webView.javascriptCallback(
                        billingClientStateListener,
                        "onBillingSetupFinished",
                        jsonBillingResult,
                    )
                }

                // No arguments are sent and nothing here reconnects; the page has to call
                // startConnection again.
                override fun onBillingServiceDisconnected() {
                    webView.javascriptCallback(
                        billingClientStateListener,
                        "onBillingServiceDisconnected",
                    )
                }
            },
        )
    }

    private fun nativeQueryProductDetailsAsync(
        queryProductDetailsParams: QueryProductDetailsParams,
        productDetailsResponseListener: String,
    ) {
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
        ) { billingResult, productDetailsList ->
            for (productDetails in productDetailsList) {
                val productId = productDetails.productId
                productDetailsMap[productId] = productDetails
            }
            val jsonBillingResult = jsonMapper.billingResult(billingResult)
            val jsonProductDetails = jsonMapper.productDetails(productDetailsList)
            webView.javascriptCallback(
                productDetailsResponseListener,
                "onProductDetailsResponse",
                jsonBillingResult,
                jsonProductDetails,
            )
        }
    }
}
