/*
 * Reacts to billing client connection results: on success it fetches the billing config and then
 * purchases through BillingManager, otherwise it may start one more connection.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingClientStateListener

/**
 * When retry is true, a failed setup or a disconnect starts one new connection whose listener has
 * retry false, so each chain reconnects at most once.
 */
class BillingSetupListener(private val retry: Boolean) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            BillingManager.fetchBillingConfig(BillingManager.billingClient)
            BillingManager.checkAndFetchPurchases()
        } else if (retry) {
            // Retry the connection once
            BillingManager.billingClient?.startConnection(BillingSetupListener(false))
        }
    }

    override fun onBillingServiceDisconnected() {
        if (retry) {
            // Reconnect once
            BillingManager.billingClient?.startConnection(BillingSetupListener(false))
        }
    }
}
