/*
 * Runs SDK start-up in a fixed order: report the client id, signal readiness, set up requests,
 * then send stats.
 */
package app.stats.tasks

import android.content.Context
import callback.InitCallback
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import state.SdkState

internal suspend fun initSdkCoroutine(context: Context, client: InitCallback) {
    StatsUtils.run {
        client.onClientId(getValidCdoClientId(context).also { logd { ValidCdoClientIdLogMessage(it)() } })
        client.onReady()
        initRequests(context)
        sendStatsRequest(context)
    }
    // Reached only after every step returns; an exception earlier leaves the state unchanged.
    PelririxStats.sdkState = SdkState.INITIALISED
}
