/*
 * Supplies fixed debug text for adding one non-synthetic DAU.
 */
package app.stats.tasks

object DauLogMessage : () -> String {
    override fun invoke(): String {
        return "addDausIfMissing: adding 1 DAU as synthetic = false"
    }
}
