package billing

/**
 * Log text for a purchase update reported by the billing client.
 */
object PurchaseUpdateLogMessage : () -> String {
    override fun invoke(): String = "onPurchasesUpdated"
}
