/*
 * Returns a fixed log message saying the billing client disconnected.
 */
package billing

object BillingDisconnectedLog : () -> String {
    override fun invoke(): String = "initBillingClient: disconnected from client"
}
