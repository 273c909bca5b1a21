/*
 * Yields the IOException's message, or a fixed fallback text when the message is null.
 */
package app.stats.tasks

import java.io.IOException

internal class ConfigRequestFailureMessage(private val error: IOException) : () -> String {
    override fun invoke() = error.message ?: "generateConfigRequest onFailure: exception"
}
