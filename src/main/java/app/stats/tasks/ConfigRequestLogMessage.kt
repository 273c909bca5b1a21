/*
 * Supplies the fixed debug text logged when a config is requested.
 */
package app.stats.tasks

object ConfigRequestLogMessage : () -> String {
    override fun invoke(): String {
        return "sendConfigRequest: requesting config"
    }
}
