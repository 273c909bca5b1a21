/*
 * Stores a purchase update as an event, then sends stats on the main dispatcher if the SDK is
 * already initialised.
 */
package app.stats.tasks

import payload.StatsPayload
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import state.SdkState

internal suspend fun recordPurchaseUpdateCoroutine(purchase: StatsPayload) {

    // A missing or null billing country preference is recorded as an empty string.
    StatsUtils.makeEvent(InternalEventKey.PURCHASE_UPDATE, mapOf(
        "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
        "gp-country" to (StatsUtils.prefs(PelririxStats.appContext).preferences.getString("user_billing_country_code", "") ?: ""),
        "purchase-update" to purchase
    )).also { statEvent ->
        StatsUtils.insertEvent(PelririxStats.appContext, statEvent)
    }

    // Before initialisation only the stored event is kept and no send starts here.
    if (PelririxStats.sdkState == SdkState.INITIALISED) withContext(Dispatchers.Main) {
        sendStatsRequestCoroutine()
    }
}
