package network

import org.json.JSONObject

/**
 * Log text for a config response whose ret is not 0.
 */
class ConfigRetErrorLogMessage(private val config: JSONObject) : () -> String {
    override fun invoke(): String = "onResponse: config not successful: $config"
}
