/*
 * Records an ad view: stores the event, notifies the stats object, then starts a stats upload only
 * when the SDK state is initialised.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import state.SdkState

class AdViewedEventJob(
    private val adViewedEvent: Event
) {

    suspend fun run() {
        // Insert the ad viewed event in the db
        StatsUtils.insertEvent(PelririxStats.appContext, adViewedEvent)

        PelririxStats.onAdViewed()

        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            // The upload is started on the main dispatcher, whatever context run was called from.
            withContext(Dispatchers.Main) {
                StatsUtils.sendStatsRequest(PelririxStats.appContext)
            }
        }
    }
}
