/*
 * Acts as a function object giving the IOException's message, or a fixed fallback when it is null.
 */
package app.stats.tasks

import java.io.IOException

class StatsRequestFailureLog(private val e: IOException) : () -> String {
    override fun invoke() = e.message ?: "generateStatsRequest onFailure: exception"
}
