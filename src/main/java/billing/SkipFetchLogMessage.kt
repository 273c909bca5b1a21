/*
 * Builds the debug message logged when the poll interval has not elapsed.
 */
package billing

object SkipFetchLogMessage : (() -> String) {
    override fun invoke(): String = run {
        "Currently not time to fetch current & historic purchases, skipping"
    }
}
