/*
 * Covers the Firebase event callback, retention and counter milestones, the ids sent with the
 * config request, and the debug log file. Each test initialises through HostTest and attaches the
 * recording callback with listen() when it needs Firebase events. Results are read from the
 * recorded list, from shared preferences or from the requests the server received.
 */
package com.pelririx.android.stats

import com.pelririx.android.stats.events.FirebaseStatBroadcast
import network.StatsRequestState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.util.concurrent.TimeUnit

class FirebaseAndPrefsTest : HostTest() {
    @Test
    fun eventsSentBeforeTheCallbackComeInOrderWithTheNextSend() {
        initialise()
        // No callback exists yet, so this event is queued behind the two config events from
        // initialise. Attaching a callback does not flush the queue; the next send does, in order.
        PelririxStats.sendFirebaseEvent("early", null)
        listen()
        assertEquals(emptyList<String>(), firebaseNames())

        PelririxStats.sendFirebaseEvent("next")
        assertEquals(
            listOf(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED, FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED, "early", "next"),
            firebaseNames()
        )
        // Index 2 is early, whose null bundle arrives as an empty Bundle.
        assertTrue(firebase[2].second.isEmpty)
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.sendFirebaseEvent(null) }
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.listenToFirebaseEvents(null) }
    }

    @Test
    fun retentionEventsDueSinceInstallAreSentOnceEach() {
        initialise()
        val prefs = StatsUtils.prefs(app).preferences
        // Puts the install time that many days plus one second in the past, so the day count does
        // not sit on a boundary.
        fun installedDaysAgo(days: Long) = prefs.edit()
            .putLong("installed_timestamp_seconds", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - 1000).commit()

        installedDaysAgo(8)
        listen()
        // Eight days passes the day 1, 3 and 7 marks but not 14; drop(2) skips the two config
        // events.
        assertEquals(listOf("retention_day_1", "retention_day_3", "retention_day_7"), firebaseNames().drop(2))
        assertEquals(7, prefs.getInt("daysSinceAppInstallLastReportedValue", 0))
        // With no new day passed, this second listen must send nothing more.
        listen()
        installedDaysAgo(15)
        // At 15 days only day 14 is new, because 7 is already stored as the last reported value.
        listen()
        assertEquals(listOf("retention_day_1", "retention_day_3", "retention_day_7", "retention_day_14"), firebaseNames().drop(2))
    }

    @Test
    fun adAndRevenueCountersSendTheirMilestonesAtExactCounts() {
        initialise()
        listen()
        // Fifty views give 50 plain ad_viewed events plus ad_viewed_21 and ad_viewed_50, 52 in
        // all. Each milestone follows the plain event that reached it: 21 plain events fill
        // indices 0 to 20, putting the first milestone at 21, and the 50th plain event at 50 puts
        // the second at 51.
        repeat(50) { PelririxStats.onAdViewed() }
        val viewed = firebaseNames().filter { it.startsWith("ad_viewed") }
        assertEquals(52, viewed.size)
        assertEquals(listOf(21, 51), viewed.indices.filter { viewed[it] != "ad_viewed" })
        assertEquals("ad_viewed_21", viewed[21])
        assertEquals("ad_viewed_50", viewed[51])

        repeat(10) { PelririxStats.onAdClicked() }
        // Clicks fire milestones only at counts 5 and 10, and the running total is kept in
        // ad_click_count.
        assertEquals(listOf("ad_clicked_5", "ad_clicked_10"), firebaseNames().filter { it.startsWith("ad_clicked_") })
        assertEquals(10L, StatsUtils.prefs(app).preferences.getLong("ad_click_count", 0))

        repeat(5) { PelririxStats.onCustomRevenueOccurred("rev", 2.5, "EUR") }
        // Five revenue events reach the custom_revenue_5 milestone. The event named by the host
        // carries the amount as av_revenue.
        assertEquals(listOf("custom_revenue_5"), firebaseNames().filter { it.startsWith("custom_revenue_") })
        assertEquals(2.5, firebase.last { it.first == "rev" }.second.getDouble("av_revenue"), 0.0)
    }

    @Test
    fun apAndAcIdsGoOutWithTheConfigRequest() {
        // setAcId runs before initialise, so its value has to survive initialisation to reach the
        // later request.
        PelririxStats.setAcId(app, "ac-9")
        initialise()
        PelririxStats.setApId("ap-3")
        StatsUtils.sendConfigRequest(app)
        // The two requests are the one from initialise and the explicit one.
        await { server.received.count { it.path == "/config" } == 2 && !StatsRequestState.isFetchingConfig }
        val body = server.received.last { it.path == "/config" }.body!!
        assertEquals("ap-3", body.getString("ap-id"))
        assertEquals("ac-9", body.getString("ac-id"))
        assertEquals(StatsUtils.prefs(app).getCgId(), body.getString("cgid"))
    }

    @Test
    fun debugLogLinesReachTheFileWhichWrapsAt1000Lines() {
        initialise()
        listen()
        PelririxStats.sendFirebaseEvent("before debug")
        // isDebug reads this system property, as the next assertion shows.
        ShadowSystemProperties.override("debug.com.pelririx.android.stats", "1")
        assertTrue(PelririxStats.isDebug())
        PelririxStats.enableDebugFileWriting(app, null)
        val file = File(app.filesDir, "stats-log.txt")

        PelririxStats.sendFirebaseEvent("first")
        await { file.exists() && file.readLines().any { it.endsWith("Message: Firebase event sent: first") } }
        // The first line is a line-index header, not a log message.
        assertEquals("line-index=1", file.readLines()[0])

        // Writes a full file by hand: the header at 1 followed by 1000 lines. Each new message
        // must then overwrite the oldest remaining line in turn and advance the header while the
        // file stays at 1001 lines. After three writes the header reads 4 and old 1 to 3 are gone.
        file.writeText("line-index=1\n" + (1..1000).joinToString("") { "old $it\n" })
        for (i in 1..3) {
            PelririxStats.sendFirebaseEvent("wrapped $i")
            await { file.readLines().let { it.size == 1001 && it[0] == "line-index=${i + 1}" && it.last() == "old 1000" } }
        }
        val expected = listOf("line-index=4") + (1..3).map { "Message: Firebase event sent: wrapped $it" } + (4..1000).map { "old $it" }
        // Only the text after the last semicolon and space is compared, so whatever prefix the
        // logger writes is ignored.
        assertEquals(expected, file.readLines().map { it.substringAfterLast("; ") })
    }
}
