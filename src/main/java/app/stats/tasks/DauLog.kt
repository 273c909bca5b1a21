/*
 * Builds the fixed log message for adding today's DAU plus synthetic ones.
 */
package app.stats.tasks

object DauLog {
    operator fun invoke() = "addDausIfMissing: adding 1 DAU for today + synthetic DAU(s)"
}
