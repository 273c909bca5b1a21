package billing

import payload.StatsPayload as JsonPayloadBuilder
import org.json.JSONObject

/**
 * Same payload as PurchaseDetailsSdkJson, without the billing SDK version.
 */
class PurchaseDetailsJson(private val purchaseJson: JSONObject, private val details: Any?) :
    (JsonPayloadBuilder) -> Unit {
    override fun invoke(builder: JsonPayloadBuilder) {
        builder.put("purchase", purchaseJson)
        builder.put("details", details)
    }
}
