package billing

import com.android.billingclient.api.PurchaseHistoryRecord

/**
 * Log text listing the purchase history records returned by the query.
 */
class PurchaseHistoryListLogMessage(private val records: List<PurchaseHistoryRecord>?) : (() -> String) {
    override fun invoke(): String = "queryPurchaseHistoryAsync, purchase history list = $records"
}
