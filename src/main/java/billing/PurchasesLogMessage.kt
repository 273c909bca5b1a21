/*
 * Builds the debug line with the response code of a current-purchases query.
 */
package billing

import com.android.billingclient.api.BillingResult

class PurchasesLogMessage(private val billingResult: BillingResult) : (() -> String) {
    override fun invoke(): String = run {
        "queryPurchasesAsync, billingResult.responseCode = ${billingResult.responseCode}"
    }
}
