/*
 * Rebuilds Event objects from the events array of a stats request, logs them, and deletes them
 * from the local store. For each entry it reads name, id, time and cgid, and it reads adunit only
 * when that key is present.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import org.json.JSONObject

suspend fun parseAndDeleteEventsCoroutine(jsonRequest: JSONObject, context: Context) {
    // This throws a JSONException if stats or events is missing, and in that case nothing is
    // deleted.
    val eventsArray = jsonRequest.getJSONObject("stats").getJSONArray("events")
    val eventIds: MutableList<Event> = ArrayList()

    for (i in 0 until eventsArray.length()) {
        val jsonEvent = eventsArray[i] as JSONObject

        // A name that fromString cannot match returns null and falls back to AD_VIEWED, while id,
        // time and cgid are still read as given.
        val event: Event = if (jsonEvent.has("adunit")) {
            Event(
                InternalEventKey.fromString(jsonEvent.getString("name")) ?: InternalEventKey.AD_VIEWED,
                jsonEvent.getString("id"),
                jsonEvent.getLong("time"),
                jsonEvent.getString("cgid"),
                jsonEvent.getString("adunit")
            )
        } else {
            Event(
                InternalEventKey.fromString(jsonEvent.getString("name")) ?: InternalEventKey.AD_VIEWED,
                jsonEvent.getString("id"),
                jsonEvent.getLong("time"),
                jsonEvent.getString("cgid")
            )
        }

        eventIds.add(event)
    }

    logd(null, ResponseLog(eventIds))

    // The events contained in the request are removed from the local store
    StatsUtils.deleteEvents(context, eventIds)
}
