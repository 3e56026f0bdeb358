/*
 * Builds the Cordova system engine on a CacheWebView, then hands the engine back to that view for
 * its client.
 */
package com.dranorix.plugins.cache.webview;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CacheWebViewEngine extends SystemWebViewEngine {

    public CacheWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new CacheWebView(context), preferences);
        ((CacheWebView) webView).setParentEngine(this);
    }

}
