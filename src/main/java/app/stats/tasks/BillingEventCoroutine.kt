/*
 * Chooses one of four event keys from the provider's action type and whether it is valid. It
 * builds an event from the provider's purchase fields plus fixed source and version tags, stores
 * that event, and then hands the provider to BillingEventSender.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records one billing event, then calls BillingEventSender on the main dispatcher. The insert
 * finishes before the send starts.
 */
suspend fun billingEventCoroutine(provider: BillingProvider) {
    // The when is an expression with no else branch, so it covers Purchase and Subscription
    // exhaustively; for example, a Subscription that fails isValid yields AD_SUBSCRIPTION_ERROR.
    val eventName = when (provider.action) {
        is BillingAction.Purchase -> {
            if (provider.isValid()) {
                InternalEventKey.AD_PURCHASE
            } else {
                InternalEventKey.AD_PURCHASE_ERROR
            }
        }
        is BillingAction.Subscription -> {
            if (provider.isValid()) {
                InternalEventKey.AD_SUBSCRIPTION
            } else {
                InternalEventKey.AD_SUBSCRIPTION_ERROR
            }
        }
    }

    eventName.let {
        val event = StatsUtils.makeEvent(
            it, mapOf(
                "product_id" to provider.productId,
                "order_id" to provider.orderId,
                "value" to provider.value,
                "currency" to provider.currency,
                "gp-country" to provider.country,
                "pelririx_source" to "billing_stats_sdk",
                "pelririx_version" to "1.2",
            )
        )
        StatsUtils.insertEvent(PelririxStats.appContext, event)
    }
    // BillingEventSender is passed as the block of withContext itself, so its invocation is the
    // suspending body run on Main.
    withContext(Dispatchers.Main, BillingEventSender(provider))
}
