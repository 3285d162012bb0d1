/*
 * Wraps a Play Billing client for one-off in-app products. start opens the connection, the first
 * successful setup queries the fixed product list, and later calls read products, launch purchases
 * or list owned items. Store ids are translated to the app's own identifiers both when products
 * are exported as JSON and when a purchase request is matched, so callers use the translated
 * names. Results come back through the optional callback fields, with separate callbacks for
 * errors, the product list and purchase outcomes.
 */
package co.brisalia.planetlife

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.json.JSONObject

class PurchasesHandler(private val context: Activity) : PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    private val client: BillingClient
    /**
     * Set only after a successful setup and cleared on disconnect, so products are queried once
     * per connection.
     */
    private var ready: Boolean = false
    /**
     * Null until the first product query answers; purchase does nothing while it is null.
     */
    var products: List<SkuDetails>? = null
    var productsCallback: ((List<SkuDetails>) -> Unit)? = null
    var errorCallback: ((String) -> Unit)? = null
    var purchaseCallback: ((PurchaseResult) -> Unit)? = null

    sealed class PurchaseResult {
        object success : PurchaseResult()
        object cancelled : PurchaseResult()
        data class error(val error: String) : PurchaseResult()
    }

    fun start() {
        client.startConnection(this)
    }

    /**
     * Maps store ids to the identifiers the rest of the app uses, e.g. "unlock_chapter_3" becomes
     * "chapter3Unlock"; unknown ids come back unchanged.
     */
    fun transformProductId(id: String): String {
        return when (id) {
            "small_tip" -> "smallTip"
            "medium_tip" -> "mediumTip"
            "large_tip" -> "largeTip"
            "broccoli_world_unlock" -> "broccoliWorldUnlock"
            "unlock_chapter_3" -> "chapter3Unlock"
            "unlock_chapter_2_and_3" -> "unlockChapter2and3"
            else -> id
        }
    }

    fun productToJSON(product: SkuDetails): JSONObject {
        return JSONObject().apply {
            put("name", product.title)
            put("identifier", transformProductId(product.sku))
            put("localPrice", product.price)
        }
    }

    fun setupProducts() {
        val ids = listOf("small_tip", "medium_tip", "large_tip", "broccoli_world_unlock", "unlock_chapter_3", "unlock_chapter_2_and_3")
        val builder = SkuDetailsParams.newBuilder()

        builder
            .setSkusList(ids)
            .setType(BillingClient.SkuType.INAPP)

        client.querySkuDetailsAsync(builder.build()) { responseCode, skuDetailsList ->
            Log.d("PLANETLIFE", "querySkuDetailsAsync response: $responseCode")

            // A failing response still falls through, so products is assigned and the products
            // callback runs after the error callback.
            if (responseCode != 0) {
                errorCallback?.invoke("Unexpected querySkuDetailsAsync response: $responseCode")
            }

            products = skuDetailsList
            productsCallback?.invoke(skuDetailsList)
        }
    }

    /**
     * Expects the translated identifier; if no loaded product matches, no billing flow starts and
     * no callback fires.
     */
    fun purchase(id: String) {
        val product =
            this.products?.firstOrNull { transformProductId(it.sku) == id }

        if (product != null) {
            val builder = BillingFlowParams.newBuilder()

            builder.setSkuDetails(product)

            client.launchBillingFlow(context, builder.build())
        }
    }

    /**
     * Queries owned in-app purchases synchronously and returns their translated identifiers.
     */
    fun getPurchases(): List<String> {
        val purchases = client.queryPurchases(BillingClient.SkuType.INAPP)

        return purchases.purchasesList.map { p -> transformProductId(p.sku) }
    }

    override fun onBillingSetupFinished(responseCode: Int) {
        Log.d("PLANETLIFE", "onBillingSetupFinished response: $responseCode")

        if (responseCode == 0 && !ready) {
            ready = true
            setupProducts()
        }

        if (responseCode != 0) {
            errorCallback?.invoke("Unexpected onBillingSetupFinished response: $responseCode")
        }
    }

    override fun onBillingServiceDisconnected() {
        ready = false
        errorCallback?.invoke("Disconnected")
    }

    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {
    }

    /**
     * Code 7 counts as success, so an item that is already owned is reported the same way as a
     * fresh purchase.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        // 0 = OK, 7 = item already owned, 1 = user cancelled
        if (responseCode == 0 || responseCode == 7) {
            purchaseCallback?.invoke(PurchaseResult.success)
        } else if (responseCode == 1) {
            purchaseCallback?.invoke(PurchaseResult.cancelled)
        } else {
            purchaseCallback?.invoke(PurchaseResult.error("Purchase error $responseCode"))
        }
    }

    /**
     * The client reports purchase results to this object's onPurchasesUpdated; it stays
     * unconnected until start is called.
     */
    init {
        val builder = BillingClient.newBuilder(context)

        builder
            .setListener(this)

        client = builder.build()
    }
}
