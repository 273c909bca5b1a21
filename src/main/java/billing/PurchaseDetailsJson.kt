/*
 * Fills a payload with the purchase JSON under "purchase" and the details under "details".
 */
package billing

import payload.StatsPayload
import org.json.JSONObject

class PurchaseDetailsJson(private val purchaseJson: JSONObject, private val details: Any?) :
    (StatsPayload) -> Unit {
    override fun invoke(builder: StatsPayload) {
        builder.put("purchase", purchaseJson)
        builder.put("details", details)
    }
}
