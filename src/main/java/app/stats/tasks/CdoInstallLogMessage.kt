/*
 * Supplies one fixed log text through the function type's invoke.
 */
package app.stats.tasks

object CdoInstallLogMessage : () -> String {
    override fun invoke(): String = "cdo installation detected and clientID is not retrieved yet"
}
