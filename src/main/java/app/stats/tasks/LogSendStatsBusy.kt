/*
 * Fixed log message for skipping a stats send while another is dispatching.
 */
package app.stats.tasks

internal object LogSendStatsBusy : () -> String {

    override fun invoke(): String = "sendStatsRequest: currently dispatching. Wait until next round"

}
