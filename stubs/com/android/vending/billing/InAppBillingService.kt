// Stand-in for the Play Store's billing service, which the billing library binds to on a phone and
// which no machine here has. It answers only from the catalog and purchases that its caller sets:
// nothing is owned until a caller adds it, so by default the user has paid for nothing.
package com.android.vending.billing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.internal.play_billing.zzg
import org.json.JSONObject

class InAppBillingService(private val context: Context) : Binder(), zze {

    private val catalog = mutableMapOf<String, JSONObject>()
    private val owned = mutableMapOf<String, JSONObject>()

    fun addProduct(productId: String, type: String, title: String, priceMicros: Long, currency: String) {
        val price = JSONObject().put("priceAmountMicros", priceMicros).put("priceCurrencyCode", currency)
            .put("formattedPrice", "%.2f %s".format(priceMicros / 1e6, currency))
        catalog[productId] = JSONObject().put("productId", productId).put("type", type).put("title", title)
            .put("name", title).put("description", title).put("oneTimePurchaseOfferDetails", price)
    }

    fun addPurchase(purchaseToken: String, productId: String) {
        owned[purchaseToken] = JSONObject().put("orderId", "order-$purchaseToken")
            .put("packageName", context.packageName).put("productId", productId)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("purchaseToken", purchaseToken).put("quantity", 1).put("acknowledged", false)
    }

    override fun queryLocalInterface(descriptor: String) = this

    override fun asBinder() = this

    override fun zza(apiVersion: Int, packageName: String?, type: String?) = 0

    override fun zzr(apiVersion: Int, packageName: String?, type: String?) = 0

    override fun zzc(apiVersion: Int, packageName: String?, type: String?, extras: Bundle?) = 0

    // Acknowledge and consume know only owned tokens.
    override fun zzd(apiVersion: Int, packageName: String?, purchaseToken: String?, extras: Bundle?) =
        result(if (owned[purchaseToken]?.put("acknowledged", true) != null) 0 else 8)

    override fun zze(apiVersion: Int, packageName: String?, purchaseToken: String?, extras: Bundle?) =
        result(if (owned.remove(purchaseToken) != null) 0 else 8)

    override fun zzf(apiVersion: Int, packageName: String?, a: String?, b: String?, c: String?) = result(3)

    // Buy: the PendingIntent stands for the Play Store's purchase screen.
    override fun zzg(apiVersion: Int, packageName: String?, productId: String?, type: String?, token: String?, extras: Bundle?) =
        result(0).apply {
            val screen = Intent("com.android.vending.billing.PURCHASE").putExtra("productId", productId)
            putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE))
        }

    override fun zzh(apiVersion: Int, packageName: String?, a: String?, b: String?, extras: Bundle?) = result(3)

    override fun zzi(apiVersion: Int, packageName: String?, a: String?, b: String?) = result(3)

    // Purchases owned, of the type asked for.
    override fun zzj(apiVersion: Int, packageName: String?, type: String?, token: String?, extras: Bundle?) =
        result(0).apply {
            val purchases = owned.values.filter { catalog[it.getString("productId")]?.getString("type") == type }
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(purchases.map { it.getString("productId") }))
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(purchases.map { it.toString() }))
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(purchases.map { "" }))
        }

    override fun zzk(apiVersion: Int, packageName: String?, a: String?, extras: Bundle?) = result(3)

    // Product details of the catalog entries asked for; unknown ids are left out.
    override fun zzl(apiVersion: Int, packageName: String?, type: String?, skus: Bundle, extras: Bundle?) =
        result(0).apply {
            val ids = skus.getStringArrayList("ITEM_ID_LIST").orEmpty()
            putStringArrayList("DETAILS_LIST", ArrayList(ids.mapNotNull { catalog[it]?.toString() }))
        }

    override fun zzm(apiVersion: Int, packageName: String?, a: String?, b: String?, extras: Bundle?) = result(3)

    override fun zzn(apiVersion: Int, packageName: String?, extras: Bundle?, callback: zzg?) {}

    // 0 is OK, 8 ITEM_NOT_OWNED; 3 (BILLING_UNAVAILABLE) answers the calls that this stand-in does not offer.
    private fun result(responseCode: Int) = Bundle().apply { putInt("RESPONSE_CODE", responseCode) }
}
