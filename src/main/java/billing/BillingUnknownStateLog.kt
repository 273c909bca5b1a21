/*
 * Returns a fixed log message for an unknown billing client state.
 */
package billing

object BillingUnknownStateLog : () -> String {
    override fun invoke(): String = "initBillingClient: unknown state"
}
