/*
 * Copies an event's name, both ids, raw and formatted time and cgid into a stats payload, and adds
 * its optional parameters as a JSON object.
 */
package app.stats.lifecycle

import payload.StatsPayload
import com.pelririx.android.stats.events.Event
import org.json.JSONObject

/**
 * Writes the fields of an [Event], including its optional parameters, into a stats payload
 */
class EventFullJsonWriter(val event: Event) : (StatsPayload) -> Unit {
    override fun invoke(payload: StatsPayload) {
        payload.apply {
            put("name", event.name.printableName)
            put("id", event.eventId)
            put("sequence", event.id)
            put("time", event.time.toString())
            put("time-pretty", event.getPrettyTime(event.time))
            put("cgid", event.cgid)
            // When the event has no optional parameters, the value put under this key is null.
            put(
                "optional-params",
                event.optionalParams?.let { JSONObject(it) })
        }
    }
}
