/*
 * Stateless singleton that returns the same fixed message on each call.
 */
package app.stats.tasks

internal object InitRequestedLog : () -> String {
    override fun invoke() = "init requested"
}
