package com.pelririx.android.stats.exceptions

/**
 * Thrown when a call needs the SDK to be initialised first.
 */
class InitException(message: String) : Exception(message)
