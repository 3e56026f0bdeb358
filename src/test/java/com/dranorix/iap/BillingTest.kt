/*
 * Robolectric tests that drive the android_billing bridge as the page would, against an in-process
 * billing service with a two-product catalog. Each call names a listener, and its answer arrives
 * later as a script run in the WebView, which answer() waits for. The init block connects first,
 * so every test starts from a finished billing setup.
 */
package com.dranorix.iap

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import com.android.billingclient.api.ProxyBillingActivity
import com.android.vending.billing.InAppBillingService
import com.dranorix.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {

    /**
     * Response JSON as the bridge serialises it: code 0 for success, 8 for an item not owned.
     */
    private val ok = """{"debugMessage":"","responseCode":0}"""
    private val notOwned = """{"debugMessage":"","responseCode":8}"""
    private val app = RuntimeEnvironment.getApplication()
    private val service = InAppBillingService(app).apply {
        addProduct("gems", "inapp", "Gems", 1_990_000, "EUR")
        addProduct("coins", "inapp", "Coins", 990_000, "EUR")
        val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        // Registering the component with a BIND intent filter and mapping it to this object lets
        // the billing library's bindService reach the service in-process.
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(
            component, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
        shadowOf(app).setComponentNameAndServiceForBindService(component, this)
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val billing = shadowOf(webView).getJavascriptInterface("android_billing") as InAppPurchasing

    /**
     * Property initialisers and the init block run in textual order, so the binding above is
     * registered before startConnection runs.
     */
    init {
        billing.startConnection("connection")
        assertEquals("connection.onBillingSetupFinished($ok)", answer("connection"))
    }

    // Waits, within a bound, for the library's thread to answer, and returns what reached the WebView.
    private fun answer(listener: String): String {
        // At most 100 rounds of 50 ms, about five seconds, before failing.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(webView).lastEvaluatedJavascript
            // Matching the listener prefix ignores older scripts that are still the last
            // evaluated, such as the init block's connection answer.
            if (script != null && script.startsWith("$listener.")) return script
            Thread.sleep(50)
        }
        throw AssertionError("no answer for $listener")
    }

    private fun queryProducts(listener: String) {
        billing.queryProductDetailsAsync(
            """[{"productId":"gems","productType":"inapp"},{"productId":"coins","productType":"inapp"},""" +
                """{"productId":"unknown","productType":"inapp"}]""",
            listener,
        )
    }

    /**
     * Billing flow parameters for one product, with fixed account and profile ids.
     */
    private fun flow(productId: String) =
        """{"isOfferPersonalized":false,"obfuscatedAccountId":"account","obfuscatedProfileId":"profile",""" +
            """"productDetailsParamsList":[{"productId":"$productId"}]}"""

    @Test
    fun featuresFollowTheConnection() {
        assertEquals(ok, billing.isFeatureSupported("subscriptions"))
        // A feature name the bridge does not know gets code 5 with a message, not an exception.
        assertEquals("""{"debugMessage":"Unknown feature","responseCode":5}""", billing.isFeatureSupported("unknown"))
    }

    @Test
    fun productDetailsListOnlyCatalogProducts() {
        queryProducts("details")
        val script = answer("details")
        assertTrue(script, script.startsWith("details.onProductDetailsResponse($ok,["))
        // The price of 1_990_000 micros is divided by 1e6 and formatted as 1.99 EUR.
        for (part in listOf("\"productId\":\"gems\"", "\"title\":\"Gems\"", "1.99 EUR", "\"productId\":\"coins\"")) {
            assertTrue(part, script.contains(part))
        }
        assertTrue(!script.contains("\"productId\":\"unknown\""))
        // Malformed JSON throws on the calling thread instead of answering the listener.
        assertThrows(Exception::class.java) { billing.queryProductDetailsAsync("[{\"productId\":", "details") }
    }

    @Test
    fun purchasesListWhatIsOwned() {
        billing.queryPurchasesAsync("""{"productType":"inapp"}""", "none")
        assertEquals("none.onQueryPurchasesResponse($ok,[])", answer("none"))
        service.addPurchase("token-1", "gems")
        billing.queryPurchasesAsync("""{"productType":"inapp"}""", "owned")
        val script = answer("owned")
        assertTrue(script, script.contains("\"purchaseToken\":\"token-1\"") && script.contains("\"products\":[\"gems\"]"))
    }

    @Test
    fun unpaidPurchaseIsCancelled() {
        // Launching before product details were queried fails at once, since the product is looked
        // up among details already fetched.
        val notQueried = assertThrows(Exception::class.java) { billing.launchBillingFlow(flow("gems")) }
        assertEquals("Could not find productId: 'gems' in productDetailsMap", notQueried.message)
        queryProducts("details")
        answer("details")
        assertEquals(ok, billing.launchBillingFlow(flow("gems")))
        val proxyIntent = shadowOf(activity).nextStartedActivity
        // A successful launch starts ProxyBillingActivity rather than the purchase screen itself.
        assertEquals(ProxyBillingActivity::class.java.name, proxyIntent.component!!.className)

        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, proxyIntent).setup().get()
        val screen = shadowOf(proxy).nextStartedActivityForResult
        // Cancelling the screen the proxy started, with RESPONSE_CODE 1, acts out a purchase that
        // is not completed.
        shadowOf(proxy).receiveResult(screen.intent, Activity.RESULT_CANCELED, Intent().putExtra("RESPONSE_CODE", 1))
        // Purchase updates go to the bridge's shared purchasesUpdatedListener, not to a per-call
        // listener; the purchase list argument is null.
        val script = answer("android_billing.purchasesUpdatedListener")
        assertTrue(script, script.startsWith("android_billing.purchasesUpdatedListener.onPurchasesUpdated({\"debugMessage\":\"\",\"responseCode\":1}"))
        assertTrue(script, script.endsWith(",null)"))
    }

    @Test
    fun acknowledgeAndConsumeOnlyOwnedTokens() {
        service.addPurchase("token-1", "gems")
        billing.acknowledgePurchase("token-1", "acknowledged")
        assertEquals("acknowledged.onAcknowledgePurchaseResponse($ok)", answer("acknowledged"))
        billing.acknowledgePurchase("token-2", "unknownAcknowledged")
        // An unknown token gets code 8 rather than an error.
        assertEquals("unknownAcknowledged.onAcknowledgePurchaseResponse($notOwned)", answer("unknownAcknowledged"))
        billing.consumeAsync("token-1", "consumed")
        assertEquals("consumed.onConsumeResponse($ok,'token-1')", answer("consumed"))
        billing.consumeAsync("token-1", "consumedAgain")
        // Consuming removes the token, so a second consume of token-1 gets code 8.
        assertEquals("consumedAgain.onConsumeResponse($notOwned,'token-1')", answer("consumedAgain"))
    }

    @Test
    fun platformBuildsAnotherBridge() {
        val platform = shadowOf(webView).getJavascriptInterface("android_billing_platform") as IapModule
        assertEquals("5.1.0", platform.version())
        // build registers another bridge under the given name, which connects on its own.
        platform.build("other_billing", "other.listener")
        val other = shadowOf(webView).getJavascriptInterface("other_billing") as InAppPurchasing
        other.startConnection("otherConnection")
        assertEquals("otherConnection.onBillingSetupFinished($ok)", answer("otherConnection"))
    }
}
