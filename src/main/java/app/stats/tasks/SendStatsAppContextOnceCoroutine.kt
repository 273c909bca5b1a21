/*
 * Returns a suspend block that sends a stats request using PelririxStats.appContext.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import kotlinx.coroutines.CoroutineScope

fun sendStatsAppContextOnceCoroutine(): suspend CoroutineScope.() -> Unit = {
    StatsUtils.sendStatsRequest(PelririxStats.appContext)
}
