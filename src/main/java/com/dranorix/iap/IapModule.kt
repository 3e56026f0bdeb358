/*
 * Registers the billing entry point with the WebView, and on init binds one InAppPurchasing as
 * android_billing, whose purchase updates go to android_billing.purchasesUpdatedListener. Page
 * script can call build to bind further instances under other names, each with its own billing
 * client and product cache.
 */
package com.dranorix.iap

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

class IapModule(
    val context: Context,
    val activity: Activity,
    val webView: WebView,
) {

    fun init() {
        webView.addJavascriptInterface(this, "android_billing_platform")
        build("android_billing", "android_billing.purchasesUpdatedListener")
    }

    @JavascriptInterface
    fun build(
        bindingName: String,
        purchasesUpdatedListener: String,
    ) {
        try {
            val iap = InAppPurchasing(context, activity, webView, purchasesUpdatedListener)
            webView.addJavascriptInterface(iap, bindingName)
        } catch (err: Exception) {
            err.toString()
        }
    }

    @JavascriptInterface
    fun version(): String {
        return "5.1.0"
    }
}
