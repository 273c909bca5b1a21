/*
 * Yields the exception's message, or fixed fallback text when the message is null.
 */
package app.stats.tasks

class StatsRequestExceptionMessage(private val exception: Exception) : () -> String {
    override fun invoke(): String {
        return exception.message ?: "generateStatsRequest: exception"
    }
}
