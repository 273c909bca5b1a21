/*
 * Returns a fixed log message saying the billing client was closed.
 */
package billing

object BillingClosedLog : () -> String {
    override fun invoke(): String = "initBillingClient: client closed"
}
