/*
 * Takes the product details returned for one purchase out of a list and dispatches a stats event
 * for it. It wraps the purchase JSON and details in a StatsPayload, decides whether subscription
 * handling goes on to query in-app purchases, and decides whether the event is sent to the
 * backend. It reads and writes BillingManager's shared flags purchasesInProgress and
 * historyInProgress.
 */
package billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import payload.StatsPayload
import org.json.JSONArray
import org.json.JSONObject

class PurchaseEventDispatcher(
    private val purchases: List<Purchase>,
    private val purchase: Purchase,
    private val type: String,
    private val purchaseJson: JSONObject,
    private val eventKey: InternalEventKey
) : (List<JSONObject>?, ProductDetails?) -> Unit {
    override fun invoke(productsJson: List<JSONObject>?, productDetails: ProductDetails?) {
        val details: Any? = productsJson?.let {
            // More than one product JSON becomes a JSON array, one goes through
            // singleOrNull() and none leaves details null, as a null list does.
            return@let if (it.size > 1) JSONArray(it.toList())
            else it.toList().singleOrNull()
        }

        val purchaseDetailsJson = PurchaseDetailsSdkJson(purchaseJson, details)
        val useCurrentPurchaseJson = StatsPayload().also(purchaseDetailsJson)
        // lastIndexOf finds the last element equal to this purchase, so with purchases [a, b] and
        // purchase b it gives 1, which equals size - 1, and isLast is true.
        val isLast = purchases.lastIndexOf(purchase) == purchases.size - 1

        // After the last subscription, in-app purchases are queried next; in every other case the
        // in-progress flag is cleared.
        if (type == BillingManager.SUBS && isLast) BillingManager.queryPurchasesAsync(BillingManager.IN_APP)
        else BillingManager.purchasesInProgress = false

        // Only the last in-app purchase can go to the backend, and not while both history and
        // purchase fetches are marked in progress.
        val dispatchToBackend = type == BillingManager.IN_APP && isLast &&
                !(BillingManager.historyInProgress && BillingManager.purchasesInProgress)

        BillingManager.localPrefs.contextRef.get()?.let { context ->
            PelririxStats.dispatchEvent(
                context,
                eventKey,
                mapOf(
                    "purchase-current" to useCurrentPurchaseJson,
                    "gp-country" to BillingManager.localPrefs.country
                ),
                dispatchToBackend
            )

            // Subscription order ids are also passed to processSubEvent, but only when a context
            // is still available.
            if (type == BillingManager.SUBS) {
                StatsUtils.processSubEvent(context, purchase.orderId)
            }
        }
    }
}
