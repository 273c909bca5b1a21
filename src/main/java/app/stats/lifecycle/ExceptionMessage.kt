/*
 * Yields an exception's message, or a fixed fallback text when that message is null.
 */
package app.stats.lifecycle

class ExceptionMessage(val exception: Exception) : () -> String {
    override fun invoke() =
        exception.message ?: ON_START_NO_CONTEXT_EXCEPTION
}
