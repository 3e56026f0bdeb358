/*
 * Lets page script open a URL in another app through external_view.launch once init registers it.
 * Only URLs starting with one of the listed prefixes start a VIEW activity; any other URL is
 * ignored without feedback.
 */
package com.dranorix.externalview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

class ExternalViewModule(
    val context: Context,
    val webView: WebView,
) {
    val allowedUriPrefixes: List<String> = listOf("http://", "https://", "mailto:")

    fun init() {
        webView.addJavascriptInterface(this, "external_view")
    }

    @JavascriptInterface
    fun launch(url: String) {
        val uri = Uri.parse(url)
        if (allowedUriPrefixes.any { url.startsWith(it) }) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        }
    }
}
