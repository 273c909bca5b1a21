package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.StatsRequestState

/**
 * Sends all stored events as JSON on the main dispatcher. With an empty store nothing is sent, and
 * StatsRequestState.isSendingEvents is reset so a later request can start.
 */
suspend fun loadAndSendEventsCoroutine(context: Context) {
    val events = StatsUtils.getEvents(context)
    val jsonEvents = events.map { it.asJson() }
    if (jsonEvents.isNotEmpty()) {
        withContext(Dispatchers.Main) { SendStatsRequest(context, jsonEvents).run() }
    } else {
        StatsRequestState.isSendingEvents = false
        logd(null, EmptyDbLogMessage)
    }
}
