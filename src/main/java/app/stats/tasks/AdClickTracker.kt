/*
 * Suspend task for an ad click that stores the event and reports the click to PelririxStats, then
 * runs a stats sync on the main dispatcher.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import state.SdkState

internal class AdClickTracker(private val event: Event) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        StatsUtils.insertEvent(PelririxStats.appContext, event)

        PelririxStats.onAdClicked()

        // Before initialisation no sync starts here; withContext suspends until StatsSyncJob
        // finishes.
        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main, StatsSyncJob())
        }
    }
}
