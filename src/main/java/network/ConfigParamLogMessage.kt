package network

/**
 * Log text for one config param stored from the config response.
 */
class ConfigParamLogMessage(private val key: String, private val value: Any) : () -> String {
    override fun invoke(): String = "onResponse: config param $key = $value"
}
