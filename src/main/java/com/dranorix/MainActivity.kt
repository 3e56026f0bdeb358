/*
 * Loads the configured launch URL in the Cordova web view, then initialises three modules on that
 * WebView.
 */
package com.dranorix

import android.os.Bundle
import android.webkit.WebView

import com.dranorix.crashlytics.CrashlyticsModule
import com.dranorix.externalview.ExternalViewModule
import com.dranorix.iap.IapModule
import org.apache.cordova.CordovaActivity

class MainActivity : CordovaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUrl(launchUrl)
        // Throws ClassCastException if the engine's view is not a WebView.
        val webView = appView.view as WebView
        IapModule(this, this, webView).init()
        CrashlyticsModule(webView).init()
        ExternalViewModule(this, webView).init()
    }
}
