/*
 * Stores a batch of events. Only after that insert returns does it run
 * sendStatsWithContextCoroutine on the main dispatcher, so the send starts after the events are
 * stored.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun insertEventsCoroutine(context: Context, events: List<Event>) {
    StatsUtils.insertEvents(context, events)
    withContext(Dispatchers.Main) { sendStatsWithContextCoroutine(context) }
}
