/*
 * Handles the product details answer for one purchase history record. It wraps the record JSON and
 * any matching product JSON into a payload and sends it through dispatchEvent together with the
 * stored store country. It then clears BillingManager's history flag and, after the last
 * subscription record, starts the in-app history query.
 */
package billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.InternalEventKey
import payload.StatsPayload
import org.json.JSONArray
import org.json.JSONObject

class PurchaseHistoryDispatcher(
    private val purchaseHistoryList: List<PurchaseHistoryRecord>,
    private val record: PurchaseHistoryRecord,
    private val productType: String,
    private val purchaseHistoryJson: JSONObject,
    private val eventName: InternalEventKey
) : ((List<JSONObject>?, ProductDetails?) -> Unit) {
    override fun invoke(list: List<JSONObject>?, productDetails: ProductDetails?) {
        val products = list?.run {
            // Several matching products are sent as an array, a single one as a plain object and
            // none as null.
            if (list.size > 1) {
                JSONArray(list.toList())
            } else {
                list.toList().singleOrNull()
            }
        }
        val json = StatsPayload().apply(
            BillingJsonBuilder(
                purchaseHistoryJson,
                products
            )
        )
        // With three records, lastIndex is 2, so only the third record, or one equal to it, gives
        // 2 == 2; this follows list order, not callback completion order.
        val isLastPurchaseHistory = purchaseHistoryList.lastIndexOf(record) == purchaseHistoryList.lastIndex
        // Lazy dispatch is requested only for the last in-app record.
        val lazyDispatch = productType == BillingManager.IN_APP && isLastPurchaseHistory
        // Without a context no event is sent, but the flag reset and the chaining below still
        // happen.
        BillingManager.localPrefs.contextRef.get()?.also {
            PelririxStats.dispatchEvent(
                it,
                eventName,
                mapOf(
                    "record" to json,
                    "gp-country" to BillingManager.localPrefs.country
                ),
                lazyDispatch
            )
        }
        BillingManager.historyInProgress = false
        when {
            productType == BillingManager.SUBS && isLastPurchaseHistory ->
                BillingManager.queryPurchaseHistory(
                    BillingManager.IN_APP
                )
        }
    }
}
