package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import state.SdkState

/**
 * @param [event] The already prebuilt event.
 * @param [revenueId] Reported as a custom revenue.
 */
internal suspend fun trackRevenueCoroutine(event: Event, revenueId: String) {

    // Inserted before the revenue callback fires and before any send.
    StatsUtils.insertEvent(PelririxStats.appContext, event)

    PelririxStats.onCustomRevenueOccurred(revenueId)

    // Sends on the main dispatcher, and only after initialisation.
    if (PelririxStats.sdkState == SdkState.INITIALISED) withContext(Dispatchers.Main) {
        sendStatsRequestCoroutine()
    }
}
