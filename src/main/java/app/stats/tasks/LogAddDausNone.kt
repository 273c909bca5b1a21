/*
 * Supplies a fixed log message saying no DAUs were missing.
 */
package app.stats.tasks

internal object LogAddDausNone : () -> String {

    override fun invoke(): String = "addDausIfMissing: no DAUs missing"

}
