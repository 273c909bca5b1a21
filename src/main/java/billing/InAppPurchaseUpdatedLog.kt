/*
 * Returns a fixed log message for an updated in-app purchase.
 */
package billing

object InAppPurchaseUpdatedLog : () -> String {
    override fun invoke(): String = "onPurchasesUpdated: in app purchase"
}
