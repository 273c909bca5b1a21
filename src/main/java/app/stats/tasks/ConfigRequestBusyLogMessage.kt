/*
 * Supplies one fixed log text through the function type's invoke.
 */
package app.stats.tasks

object ConfigRequestBusyLogMessage : () -> String {
    override fun invoke(): String = "sendConfigRequest: currently dispatching. Wait until next round"
}
