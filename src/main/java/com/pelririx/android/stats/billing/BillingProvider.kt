package com.pelririx.android.stats.billing

/**
 * What a host reports about one purchase or subscription; value is in units of currency.
 */
abstract class BillingProvider {
    abstract val productId: String
    abstract val orderId: String
    abstract val value: Double
    abstract val currency: String
    abstract val country: String
    abstract val action: BillingAction

    abstract fun isValid(): Boolean
}
