package currency

import java.util.Currency

/**
 * ISO 4217 codes known to the platform.
 */
val validCurrencies: Set<String> = Currency.getAvailableCurrencies().map { it.currencyCode }.toSet()
