/*
 * Returns a suspend block that sends a stats request with the given Context.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import kotlinx.coroutines.CoroutineScope

fun sendStatsRequestWithContextCoroutine(context: Context): suspend CoroutineScope.() -> Unit = {
    StatsUtils.sendStatsRequest(context)
}
