/*
 * Builds the debug line with the response code of a purchase history query.
 */
package billing

import com.android.billingclient.api.BillingResult

class PurchaseHistoryLogMessage(private val billingResult: BillingResult) : (() -> String) {
    override fun invoke(): String = run {
        "queryPurchaseHistoryAsync, billingResult.responseCode = ${billingResult.responseCode}"
    }
}
