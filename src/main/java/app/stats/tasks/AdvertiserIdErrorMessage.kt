/*
 * Yields the exception message, or fixed fallback text when null.
 */
package app.stats.tasks

internal class AdvertiserIdErrorMessage(private val error: Exception) : () -> String {
    override fun invoke() = error.message ?: "getAdvertiserId: exception"
}
