/*
 * Returns a fixed log message saying a purchase fetch is already running.
 */
package billing

object FetchInProgressLog : () -> String {
    override fun invoke(): String = "Currently fetching purchase items, skipping"
}
