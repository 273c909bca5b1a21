/*
 * Returns the exception's message, or a fixed fallback when it is null.
 */
package billing

class FetchDetailsErrorMessage(private val exception: Exception) : (() -> String) {
    override fun invoke(): String = run {
        exception.message ?: "fetchProductDetails: exception"
    }
}
