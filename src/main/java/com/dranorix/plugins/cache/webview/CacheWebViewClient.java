/*
 * A SystemWebViewClient that adds nothing: its constructor only hands the engine to the parent.
 */
package com.dranorix.plugins.cache.webview;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CacheWebViewClient extends SystemWebViewClient {

    public CacheWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

}
