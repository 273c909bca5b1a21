/*
 * Suspend task that inserts an event and then, unless sending is turned off, runs a stats request
 * on the main dispatcher once the SDK is initialised.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import state.SdkState

internal class InsertEventAndSync(private val context: Context,
                                  private val event: Event,
                                  private val forceSend: Boolean?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        StatsUtils.insertEvent(context, event)

        // Only an explicit false skips the stats request
        if ((forceSend != false) && PelririxStats.sdkState == SdkState.INITIALISED) {
            // For example, forceSend null with an initialised SDK still sends; this suspends until
            // the returned request block completes.
            withContext(Dispatchers.Main, sendStatsRequestWithContextCoroutine(context))
        }
    }
}
