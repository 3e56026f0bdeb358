/*
 * Exposes a single JavaScript method, crashlytics.setUserId, that forwards an identifier from page
 * script to Firebase Crashlytics once init has registered it.
 */
package com.dranorix.crashlytics

import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

class CrashlyticsModule(val webView: WebView) {

    fun init() {
        webView.addJavascriptInterface(this, "crashlytics")
    }

    @JavascriptInterface
    fun setUserId(identifier: String) {
        Firebase.crashlytics.setUserId(identifier)
    }
}
