package app.stats.tasks

/**
 * Log text once the stats failure event has been sent.
 */
object StatsFailureSentLogMessage : () -> String {
    override fun invoke(): String = "onResponse: stats failure event sent"
}
