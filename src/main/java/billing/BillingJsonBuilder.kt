/*
 * Acts as a function that writes the billing SDK version, the purchase JSON and the optional
 * details into a given StatsPayload, meant to be applied with also().
 */
package billing

import com.pelririx.android.stats.StatsUtils
import payload.StatsPayload
import org.json.JSONObject

class BillingJsonBuilder(
    private val purchaseJson: JSONObject,
    private val details: Any?
) : (StatsPayload) -> Unit {
    override fun invoke(builder: StatsPayload) {
        builder.put("billing-sdk", StatsUtils.BILLING_SDK_VERSION)
        builder.put("purchase", purchaseJson)
        builder.put("details", details)
    }
}
