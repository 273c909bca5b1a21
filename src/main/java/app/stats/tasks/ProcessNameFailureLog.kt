/*
 * Gives the exception's message, or a fixed fallback text when it is null.
 */
package app.stats.tasks

class ProcessNameFailureLog(private val e: Exception) {
    operator fun invoke() = e.message ?: "getProcessName: exception"
}
