package com.pelririx.android.stats.exceptions

/**
 * Raised for a missing ad unit id.
 */
class AdUnitException(message: String) : Exception(message)
