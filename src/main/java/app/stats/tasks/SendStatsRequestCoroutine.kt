package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Sends the stats request using the application context.
 */
internal suspend fun sendStatsRequestCoroutine(){
    // Uses the stored application context, never a caller's context.
    StatsUtils.sendStatsRequest(PelririxStats.appContext)
}
