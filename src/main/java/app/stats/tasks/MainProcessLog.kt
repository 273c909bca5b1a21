/*
 * Gives the fixed log message for returning early outside the main process.
 */
package app.stats.tasks

object MainProcessLog {
    operator fun invoke() = "Not main process, returning"
}
