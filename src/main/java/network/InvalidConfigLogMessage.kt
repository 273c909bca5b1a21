package network

/**
 * Log text for a config response without command.config.ret.
 */
class InvalidConfigLogMessage : () -> String {
    override fun invoke(): String = "onResponse: not a valid config response"
}
