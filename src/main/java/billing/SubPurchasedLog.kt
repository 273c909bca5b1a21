/*
 * Returns a fixed log message for a purchased subscription.
 */
package billing

object SubPurchasedLog : () -> String {
    override fun invoke(): String = "onPurchasesUpdated: sub purchased"
}
