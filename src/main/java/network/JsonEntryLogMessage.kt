package network

/**
 * Log text for one value stored from the stats response.
 */
class JsonEntryLogMessage(private val key: String, private val value: Any) : () -> String {
    override fun invoke(): String = "onResponse: $key = $value"
}
