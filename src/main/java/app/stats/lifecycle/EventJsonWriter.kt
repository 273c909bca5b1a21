package app.stats.lifecycle

import payload.StatsPayload
import com.pelririx.android.stats.events.Event

/**
 * Writes the basic fields of an [Event] into a stats payload
 */
class EventJsonWriter(val event: Event) : (StatsPayload) -> Unit {
    override fun invoke(payload: StatsPayload) {
        payload.apply {
            put("name", event.name.printableName)
            // The "id" key carries eventId, while event.id is written under "sequence".
            put("id", event.eventId)
            put("sequence", event.id)
            // Time is written both raw and pretty-printed.
            put("time", event.time.toString())
            put("time-pretty", event.getPrettyTime(event.time))
            put("cgid", event.cgid)
        }
    }
}
