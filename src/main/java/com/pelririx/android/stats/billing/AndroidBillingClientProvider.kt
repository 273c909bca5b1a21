/*
 * Holds one billing purchase as a BillingProvider and converts the micros amount once, at
 * construction. isValid accepts the purchase only when the amount is non-negative and
 * java.util.Currency recognizes the currency code.
 */
package com.pelririx.android.stats.billing

import java.util.Currency

import billingutil.toUnits

internal data class AndroidBillingClientProvider(
    override val productId: String,
    override val orderId: String,
    private val valueMicros: Long,
    override val currency: String,
    override val country: String = "",
    override val action: BillingAction,
) : BillingProvider() {

    override val value: Double = valueMicros.toUnits()

    override fun isValid(): Boolean {
        // A negative amount returns false without checking the currency.
        if (value >= 0.0) {
            // Currency.getInstance rejects codes that are not ISO 4217
            try {
                Currency.getInstance(currency)
                return true
            } catch (e: IllegalArgumentException) {
            }
        }
        return false
    }
}
