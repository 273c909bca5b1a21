/*
 * Fills a StatsPayload with the given purchase object under "purchase" and a new, empty JSON array
 * under "details".
 */
package app.stats.tasks

import org.json.JSONArray
import org.json.JSONObject
import payload.StatsPayload

internal class PurchaseJsonBuilder(private val purchase: JSONObject) : (StatsPayload) -> Unit {
    override fun invoke(statsPayload: StatsPayload) {
        statsPayload.put("purchase", purchase)
        statsPayload.put("details", JSONArray())
    }
}
