/*
 * Suspend task that reports a billing event by possibly triggering a stats request and then
 * sending one Firebase event for a valid purchase or subscription. The Firebase key is chosen from
 * the provider's action, and the bundle repeats value and currency under a second pair of names.
 */
package app.stats.tasks

import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.firebase.FirebaseKey
import kotlinx.coroutines.CoroutineScope
import state.SdkState

internal class BillingEventSender(private val provider: BillingProvider) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        // Runs whenever the SDK is initialised, even if the provider turns out to be invalid
        // below.
        if (PelririxStats.sdkState == SdkState.INITIALISED) StatsUtils.sendStatsRequest(PelririxStats.appContext)

        // An invalid provider gives null, so no Firebase event is sent; the inner when has no
        // else, so its two branches must cover every action.
        val key = when {
            provider.isValid() -> when (provider.action) {
                is BillingAction.Purchase -> FirebaseKey.InAppPurchase
                is BillingAction.Subscription -> FirebaseKey.InAppSubscription
            }
            else -> null
        }

        // A FirebaseKey whose key is null also skips sending.
        key?.key?.let {
            val bundle = Bundle().apply {
                putString("product_id", provider.productId)
                putString("order_id", provider.orderId)
                putDouble("value", provider.value)
                putString("currency", provider.currency)
                putDouble("av_revenue", provider.value)
                putString("av_currency", provider.currency)
                putString("pelririx_source", "billing_stats_sdk")
                putString("pelririx_version", "1.2")
            }
            PelririxStats.sendFirebaseEvent(it, bundle)
        }
    }
}
