/*
 * Stores subscription events keyed by order id, each with a renewal count that updateSubEvent
 * overwrites. Lookup, update and deletion go by order id.
 */
package dao

import com.pelririx.android.stats.events.SubEvent

interface SubEventDao {
    suspend fun subEventExists(orderId: String): Boolean

    suspend fun insertSubEvent(event: SubEvent)

    suspend fun updateSubEvent(orderId: String, renewCount: Int)

    suspend fun getSubEvent(orderId: String?): SubEvent?

    suspend fun getAllSubEvents(): List<SubEvent>

    suspend fun deleteSubEvent(orderId: String)
}
