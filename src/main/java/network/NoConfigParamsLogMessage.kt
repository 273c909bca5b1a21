package network

/**
 * Log text for a successful config response that carries no config params.
 */
object NoConfigParamsLogMessage : () -> String {
    override fun invoke(): String = "onResponse: no config params"
}
