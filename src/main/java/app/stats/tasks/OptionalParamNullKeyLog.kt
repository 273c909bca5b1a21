/*
 * Singleton supplier that returns one fixed message about a removed null-keyed pair.
 */
package app.stats.tasks

internal object OptionalParamNullKeyLog : () -> String {
    override fun invoke() = "Removed key value pair with a null key from optional param map"
}
