package app.stats.tasks

import java.io.IOException

class StatsRequestFailureLog(private val e: IOException) {
    /**
     * Falls back to fixed text when the exception has no message.
     */
    operator fun invoke() = e.message ?: "generateStatsRequest onFailure: exception"
}
