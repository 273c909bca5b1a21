/*
 * Builds the log text for a parsed response body, as StatsHttpCallback logs it.
 */
package app.stats.tasks

import org.json.JSONObject

class HttpResponseLogMessage(val response: JSONObject) : () -> String {
    override fun invoke(): String = "Http : res=$response"
}
