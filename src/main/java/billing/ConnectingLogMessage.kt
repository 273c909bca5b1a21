/*
 * Builds the debug message logged while the client is still connecting.
 */
package billing

object ConnectingLogMessage : (() -> String) {
    override fun invoke(): String = run {
        "initBillingClient: connecting to client"
    }
}
