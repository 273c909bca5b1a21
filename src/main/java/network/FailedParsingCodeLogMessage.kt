package network

/**
 * Log text for a stats response whose ret is not 0.
 */
class FailedParsingCodeLogMessage(private val retCode: Int) : () -> String {
    override fun invoke(): String = "onResponse: stats not successful, ret = $retCode"
}
