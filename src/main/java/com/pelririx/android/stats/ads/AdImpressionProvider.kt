package com.pelririx.android.stats.ads

import java.util.Currency

/**
 * What a host reports about one ad impression. Valid when the value is not negative and the
 * currency is an ISO 4217 code.
 */
abstract class AdImpressionProvider {
    abstract val adPlatform: String
    abstract val adSource: String
    abstract val adFormat: AdFormat
    abstract val adUnitId: String
    abstract val value: Double
    abstract val precision: String
    abstract val currency: String

    open val isValid: Boolean
        get() = value >= 0.0 && runCatching { Currency.getInstance(currency) }.isSuccess
}
