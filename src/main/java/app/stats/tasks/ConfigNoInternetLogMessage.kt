/*
 * Supplies one fixed log text through the function type's invoke.
 */
package app.stats.tasks

object ConfigNoInternetLogMessage : () -> String {
    override fun invoke(): String = "sendConfigRequest: could not request config, no internet connection"
}
