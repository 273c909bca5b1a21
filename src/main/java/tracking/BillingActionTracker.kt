package tracking

import com.android.billingclient.api.ProductDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction

/**
 * Reports a purchase or subscription of a product at its price: the one-time price, or the first
 * pricing phase of the first subscription offer. Unknown details are reported with no price or
 * currency, which makes the billing event invalid.
 */
class BillingActionTracker(
    private val details: ProductDetails?,
    private val orderId: String,
    private val country: String,
    private val action: BillingAction
) {
    fun track() {
        val oneTime = details?.oneTimePurchaseOfferDetails
        val phase = details?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
        PelririxStats.dispatchBillingEvent(
            AndroidBillingClientProvider(
                productId = details?.productId.orEmpty(),
                orderId = orderId,
                valueMicros = oneTime?.priceAmountMicros ?: phase?.priceAmountMicros ?: 0L,
                currency = oneTime?.priceCurrencyCode ?: phase?.priceCurrencyCode ?: "",
                country = country,
                action = action
            )
        )
    }
}
