/*
 * Posts a JavaScript call to run later on the view's thread: callback "cb", func "f" and args
 * "1","2" give cb.f(1,2).
 */
package com.dranorix.iap

import android.webkit.WebView

internal fun WebView.javascriptCallback(
    callback: String,
    func: String? = null,
    vararg args: String
): Boolean {
    return post {
        evaluateJavascript(
            "$callback${if (func != null) ".$func" else ""}${args.joinToString(",", "(", ")")}",
            null
        )
    }
}
