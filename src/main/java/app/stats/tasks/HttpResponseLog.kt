/*
 * Builds a log message holding the JSON response's string form.
 */
package app.stats.tasks

import org.json.JSONObject

class HttpResponseLog(private val response: JSONObject) {
    operator fun invoke() = "Http : res=${response}"
}
