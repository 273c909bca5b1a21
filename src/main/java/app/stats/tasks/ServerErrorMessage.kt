/*
 * Gives the fixed log message for a server JSON response that did not succeed.
 */
package app.stats.tasks

object ServerErrorMessage {
    operator fun invoke() = "Server JSON response not successful"
}
