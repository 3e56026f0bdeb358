/*
 * Makes a SystemWebView whose client is always a CacheWebViewClient built with the engine this
 * view was given.
 */
package com.dranorix.plugins.cache.webview;

import android.content.Context;
import android.webkit.WebViewClient;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CacheWebView extends SystemWebView {

    SystemWebViewEngine parentEngine;

    public CacheWebView(Context context) {
        super(context, null);
    }

    /**
     * This must run before setWebViewClient, or the client is built with a null engine.
     */
    public void setParentEngine(SystemWebViewEngine engine) {
        this.parentEngine = engine;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The given client is ignored; a CacheWebViewClient is always installed.
        super.setWebViewClient(new CacheWebViewClient(parentEngine));
    }

}
