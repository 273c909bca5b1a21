package dao

import com.pelririx.android.stats.events.Event

interface EventDao {
    suspend fun insertEvents(vararg events: Event)

    /** The oldest events first, at most limit of them */
    suspend fun getEvents(limit: Int): List<Event>

    suspend fun deleteEvents(eventIds: List<String>)

    suspend fun isDbEmpty(): Boolean
}
