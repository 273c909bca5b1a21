/*
 * Checks the event store through StatsUtils. Events come back in insert order with ids 1 to 4, and
 * getEvents returns at most log_batch rows. Deletion finds rows by eventId. Subscription and IAP
 * rows are kept once per orderId, and the tests then update, read and delete them. Each test runs
 * its suspend calls inside runBlocking.
 */
package com.pelririx.android.stats

import app.stats.tasks.checkIapEventExistsCoroutine
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest : HostTest() {
    @Test
    fun eventsAreReadBackInOrderByBatchAndDeletedByEventId() = runBlocking {
        StatsUtils.prefs(app).putCgid("cg-1")
        assertTrue(StatsUtils.isDbEmpty(app))
        val keys = listOf(InternalEventKey.DAU, InternalEventKey.AD_VIEWED, InternalEventKey.CUSTOM_REVENUE, InternalEventKey.PURCHASE_UPDATE)
        val made = keys.map { StatsUtils.makeEvent(it, mapOf("key" to it.name)) }
        StatsUtils.insertEvents(app, made)

        // Made events still hold id 0; the store assigns 1, 2, 3, 4 on insert, so id is reset to 0
        // before comparing.
        assertEquals(made, StatsUtils.getEvents(app).map { it.copy(id = 0) })
        assertEquals(listOf(1, 2, 3, 4), StatsUtils.getEvents(app).map { it.id })
        StatsUtils.prefs(app).put("log_batch", 3)
        // With log_batch set to 3, getEvents returns only the first three of the four rows.
        assertEquals(keys.take(3), StatsUtils.getEvents(app).map { it.name })

        // The list passed holds AD_VIEWED and CUSTOM_REVENUE with id 0, so deletion must match
        // them by eventId.
        StatsUtils.deleteEvents(app, made.subList(1, 3))
        assertEquals(listOf(InternalEventKey.DAU, InternalEventKey.PURCHASE_UPDATE), StatsUtils.getEvents(app).map { it.name })
        assertFalse(StatsUtils.isDbEmpty(app))
    }

    @Test
    fun subEventsAreKeptOncePerOrderUpdatedAndDeleted() = runBlocking {
        StatsUtils.insertSubEvent(app, SubEvent(orderId = "GPA.1", renewCount = 1))
        // A second insert for the same orderId is dropped, so renewCount stays 1 rather than 4.
        StatsUtils.insertSubEvent(app, SubEvent(orderId = "GPA.1", renewCount = 4))
        assertEquals(listOf("GPA.1" to 1), StatsUtils.getAllSubEvents(app).map { it.orderId to it.renewCount })

        StatsUtils.updateSubEvent(app, "GPA.1", 2)
        assertEquals(2, StatsUtils.getSubEvent(app, "GPA.1")!!.renewCount)
        StatsUtils.deleteSubEvent(app, "GPA.1")
        assertNull(StatsUtils.getSubEvent(app, "GPA.1"))
    }

    @Test
    fun anIapOrderIsStoredOnceHoweverOftenReported() = runBlocking {
        // The call returns a function that is run with the coroutine scope. Three runs for one
        // orderId still store a single row.
        repeat(3) { checkIapEventExistsCoroutine(app, "GPA.7")(this) }
        assertEquals(listOf("GPA.7"), StatsUtils.getAllIapEvents(app).map { it.orderId })
        StatsUtils.deleteIapEvent(app, "GPA.7")
        assertTrue(StatsUtils.getAllIapEvents(app).isEmpty())
    }
}
