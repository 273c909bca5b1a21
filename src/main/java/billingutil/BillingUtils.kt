package billingutil

/**
 * Converts a Play Billing amount in micros to units: 1_990_000 gives 1.99.
 */
fun Long.toUnits(): Double = this / 1_000_000.0
