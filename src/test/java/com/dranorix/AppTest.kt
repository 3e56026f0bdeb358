/*
 * Robolectric tests that launch MainActivity and inspect its WebView through the shadow. They
 * check the web view and client types, the four named JavaScript bridges and the launch URL. They
 * also check which schemes the external view bridge opens, and that the user id reaches
 * FirebaseCrashlytics. JUnit builds a new AppTest per test, so each test gets its own activity.
 */
package com.dranorix

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView

import com.dranorix.crashlytics.CrashlyticsModule
import com.dranorix.externalview.ExternalViewModule
import com.dranorix.plugins.cache.webview.CacheWebView
import com.dranorix.plugins.cache.webview.CacheWebViewClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Assumes the WebView is the first child of the content frame; another view added first would
     * break this cast.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun start() {
        assertTrue(webView is CacheWebView)
        assertTrue(shadowOf(webView).webViewClient is CacheWebViewClient)
        for (name in listOf("android_billing_platform", "android_billing", "crashlytics", "external_view")) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        }
        assertEquals("https://localhost/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun externalViewOpensAllowedUrlsOnly() {
        val externalView = shadowOf(webView).getJavascriptInterface("external_view") as ExternalViewModule
        for (url in listOf("https://example.com/page", "mailto:someone@example.com")) {
            externalView.launch(url)
            // nextStartedActivity removes the intent it returns, so each loop pass reads only the
            // one its own launch started.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // No intent is started for an ftp URL, leaving the queue empty and nextStartedActivity
        // null.
        externalView.launch("ftp://example.com/file")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun crashlyticsSetsUserId() {
        (shadowOf(webView).getJavascriptInterface("crashlytics") as CrashlyticsModule).setUserId("user-7")
        assertEquals("user-7", FirebaseCrashlytics.getInstance().keptUserId)
    }
}
