/*
 * Builds the log text reporting the retrieved cdo client id.
 */
package app.stats.tasks

class ValidCdoClientIdLogMessage(val clientId: String) : () -> String {
    override fun invoke(): String = "valid cdo clientID retrieved = $clientId"
}
