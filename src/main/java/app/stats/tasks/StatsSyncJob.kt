/*
 * Suspend task that calls StatsUtils.sendStatsRequest with the application context, with no SDK
 * state check, on whatever dispatcher runs it.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import kotlinx.coroutines.CoroutineScope

internal class StatsSyncJob : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        StatsUtils.sendStatsRequest(PelririxStats.appContext)
    }
}
