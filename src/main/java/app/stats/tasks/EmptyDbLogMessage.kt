/*
 * Gives the fixed log text used when the event store is empty.
 */
package app.stats.tasks

object EmptyDbLogMessage : () -> String {
    override fun invoke(): String {
        return "generateStatsRequest: Not sending stats as DB is empty"
    }
}
