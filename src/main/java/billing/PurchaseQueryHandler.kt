/*
 * Takes the result of a product details query for one purchase and reports it as a stats event. A
 * null result does nothing. An empty result starts a second query as an in-app product and reports
 * that result as an in-app purchase. A non-empty result is reported as a subscription. Each branch
 * builds a StatsPayload from the purchase JSON and details, dispatches the event with the SDK
 * version and country, tracks a BillingAction and records the order through StatsUtils. All of
 * this is skipped when the stored context reference returns null.
 */
package billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import tracking.BillingActionTracker
import payload.StatsPayload

class PurchaseQueryHandler(
    private val productId: String,
    private val purchaseJson: JSONObject,
    private val eventKey: InternalEventKey,
    private val purchase: Purchase
) : (List<JSONObject>?, ProductDetails?) -> Unit {
    override fun invoke(productsJson: List<JSONObject>?, productDetails: ProductDetails?) {
        if (productsJson == null) return

        if (productsJson.isEmpty()) {
            // Nothing found for this query, report it as an in-app purchase instead
            BillingManager.fetchProductsItems(productId, BillingManager.IN_APP) { inAppProductsJson, inAppProductDetails ->
                if (inAppProductsJson != null) {
                    // More than one item becomes a JSON array, one item goes through singleOrNull()
                    // and none leaves details null.
                    val details = inAppProductsJson.let {
                        return@let if (it.size > 1) JSONArray(it.toList())
                        else it.toList().singleOrNull()
                    }

                    // The in-app branch wraps its details with PurchaseDetailsSdkJson, while the
                    // subscription branch uses PurchaseDetailsJson.
                    val detailsJson = PurchaseDetailsSdkJson(purchaseJson, details)
                    val fullJson = StatsPayload().also(detailsJson)

                    BillingManager.localPrefs.contextRef.get()?.let { context ->
                        logd { InAppPurchaseUpdatedLog() }

                        PelririxStats.dispatchEvent(
                            context,
                            eventKey,
                            mapOf(
                                "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                                "gp-country" to BillingManager.localPrefs.country,
                                "purchase-update" to fullJson
                            )
                        )

                        // Track purchase action
                        BillingActionTracker(
                            inAppProductDetails,
                            purchase.orderId ?: "",
                            BillingManager.localPrefs.country,
                            BillingAction.Purchase
                        ).track()

                        // Records the in-app event by order id, and the id may be null at this
                        // point.
                        StatsUtils.insertIapEventFromOrderId(context, purchase.orderId)
                    }
                }
            }
        } else {
            // productsJson is non-empty here, so single() returns the only item when there is one.
            // Two or more items become a JSON array, for example three products give a
            // three-element array.
            val details = productsJson.let {
                return@let if (it.size > 1) JSONArray(it.toList())
                else it.toList().single()
            }

            val detailsJson = PurchaseDetailsJson(purchaseJson, details)
            val fullJson = StatsPayload().also(detailsJson)

            BillingManager.localPrefs.contextRef.get()?.let { context ->
                logd { SubPurchasedLog() }

                PelririxStats.dispatchEvent(
                    context,
                    eventKey,
                    mapOf(
                        "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                        "gp-country" to BillingManager.localPrefs.country,
                        "purchase-update" to fullJson
                    )
                )

                // Track purchase action
                BillingActionTracker(
                    productDetails,
                    purchase.orderId ?: "",
                    BillingManager.localPrefs.country,
                    BillingAction.Subscription
                ).track()

                // Only a non-null, non-blank order id produces a sub event. The insert runs on the
                // IO dispatcher in a new scope, so this method returns before it finishes.
                purchase.orderId?.let { order ->
                    if (order.isNotBlank()) {
                        val subEvent = StatsUtils.makeSubEventFromOrderId(order)
                        CoroutineScope(Dispatchers.IO).launch {
                            StatsUtils.insertSubEvent(context, subEvent)
                        }
                    }
                }
            }
        }
    }
}
