/*
 * Stores a custom revenue event and passes the original event name, value and currency to
 * PelririxStats. Only when the SDK state is INITIALISED does it then run a StatsSyncJob on the
 * main dispatcher.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import state.SdkState

suspend fun customRevenueCoroutine(event: Event, originalEvent: String, value: Double?, currency: String) {
    StatsUtils.insertEvent(PelririxStats.appContext, event)
    PelririxStats.onCustomRevenueOccurred(originalEvent, value, currency)
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
        withContext(Dispatchers.Main, StatsSyncJob())
    }
}
