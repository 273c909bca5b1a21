/*
 * Fills a payload with the billing SDK version constant under "billing-sdk", plus the purchase
 * JSON and the details.
 */
package billing

import com.pelririx.android.stats.StatsUtils
import payload.StatsPayload
import org.json.JSONObject

class PurchaseDetailsSdkJson(private val purchaseJson: JSONObject, private val details: Any?) :
    (StatsPayload) -> Unit {
    override fun invoke(builder: StatsPayload) {
        builder.put("billing-sdk", StatsUtils.BILLING_SDK_VERSION)
        builder.put("purchase", purchaseJson)
        builder.put("details", details)
    }
}
