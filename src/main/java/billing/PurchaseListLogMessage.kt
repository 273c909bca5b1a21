/*
 * Builds the debug line listing the active purchases a query returned.
 */
package billing

import com.android.billingclient.api.Purchase

class PurchaseListLogMessage(private val purchases: List<Purchase>) : (() -> String) {
    override fun invoke(): String = run {
        "queryPurchasesAsync, purchaseActive list = $purchases"
    }
}
