package network

/**
 * Log text for a stats response without ret.
 */
class NoResponseCodeLogMessage : () -> String {
    override fun invoke(): String = "onResponse: stats response has no ret"
}
