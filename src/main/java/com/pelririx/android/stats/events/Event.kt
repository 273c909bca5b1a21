/*
 * Models one stats event and turns it into JSON. asJson chooses the short or the full writer
 * depending on whether optionalParams holds text. The chosen writer fills a fresh StatsPayload,
 * which is returned as the JSONObject.
 */
package com.pelririx.android.stats.events

import app.stats.lifecycle.EventFullJsonWriter
import app.stats.lifecycle.EventJsonWriter
import payload.StatsPayload

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

data class Event(
    val id: Int = 0,
    val name: InternalEventKey,
    val eventId: String,
    val time: Long,
    val cgid: String,
    var optionalParams: String? = null,
) {

    /**
     * Works like the primary constructor, with id fixed at 0.
     */
    constructor(
        name: InternalEventKey,
        eventId: String,
        time: Long,
        cgid: String,
        optionalParams: String? = null,
    ) : this(0, name, eventId, time, cgid, optionalParams)

    /**
     * Get printable time, e.g. 10:15:32.253
     */
    fun getPrettyTime(time: Long): String {
        // Formats the time argument, not the time property, in UTC, so 0 gives 00:00:00.000.
        val date = Date(time)
        val format = SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    /**
     * Returns JSONObject that represents the internal event.
     */
    fun asJson(): JSONObject {
        val payload: StatsPayload
        // Null, empty or whitespace-only params take the short writer.
        if (optionalParams.isNullOrBlank()) {
            payload = StatsPayload()
            EventJsonWriter(this).invoke(payload)
        } else {
            payload = StatsPayload()
            EventFullJsonWriter(this).invoke(payload)
        }
        return payload
    }
}
