/*
 * Drives the SDK's config and stats requests against the local server that HostTest provides, and
 * checks what each step leaves behind: request bodies and headers, stored preferences, the
 * StatsRequestState flags, recorded Firebase events and stored event rows. Each test calls
 * initialise() first, which already sends one config request. Tests that read Firebase events call
 * listen() before the step they check. The failure tests skip the network and call
 * ConfigResponseCallback or StatsHttpCallback directly. Each of those tests sets a flag by hand
 * first, so it can see the callback clear it.
 */
package com.pelririx.android.stats

import android.net.ConnectivityManager
import android.os.Looper
import app.stats.tasks.ConfigResponseCallback
import app.stats.tasks.StatsHttpCallback
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.runBlocking
import network.HttpResponse
import network.RequestBuilder
import network.StatsRequestState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import payload.StatsPayload
import java.io.IOException
import java.time.Duration

class RequestsTest : HostTest() {
    /**
     * Keeps the server's arrival order, so index 0 is the request sent by initialise().
     */
    private fun configRequests() = server.received.filter { it.path == "/config" }

    @Test
    fun configGoesOutOneAtATimeAndItsParamsAreStored() {
        // Set before initialise() so that the first config answer carries 7, which the assertion
        // on log_batch then finds in prefs.
        server.logBatch = 7
        initialise()
        val prefs = StatsUtils.prefs(app)
        assertEquals(1, configRequests().size)
        assertEquals("com.pelririx.host", configRequests()[0].body!!.getString("app-id"))
        assertEquals("", configRequests()[0].body!!.getString("google-referrer"))
        assertEquals(null, prefs.preferences.getString("install_referer", null))
        assertTrue(prefs.getCgId().startsWith("cg-"))
        assertEquals(7, prefs.preferences.getInt("log_batch", 0))

        // Two calls in a row add only one request (two in total), since the second call comes
        // while isFetchingConfig is still set.
        StatsUtils.sendConfigRequest(app)
        StatsUtils.sendConfigRequest(app)
        await { configRequests().size == 2 && !StatsRequestState.isFetchingConfig }
        // The follow-up request sends back the cgid that the first answer stored.
        assertEquals(prefs.getCgId(), configRequests()[1].body!!.getString("cgid"))
        listen()
        PelririxStats.sendFirebaseEvent("probe")
        // The two first-config events from before listen() still come ahead of probe.
        assertEquals(
            listOf(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED, FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED, "probe"),
            firebaseNames()
        )

        // With no active network, the call returns at once without raising the flag, which the
        // next line checks with no await.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        StatsUtils.sendConfigRequest(app)
        assertFalse(StatsRequestState.isFetchingConfig)
    }

    @Test
    fun bothRequestsAreSentAgainOnSchedule() {
        initialise()
        runBlocking { StatsUtils.insertEvent(app, StatsUtils.makeEvent(InternalEventKey.DAU, null)) }
        // Fifteen minutes of main-looper time is enough for the scheduled stats upload to send the
        // one DAU event and delete it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        await { events().isEmpty() && uploaded().size == 1 }
        // Twelve more hours bring a second config request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12))
        await { configRequests().size == 2 }
    }

    @Test
    fun eachConfigFailureSendsItsEventAndClearsTheFlag() {
        initialise()
        listen()
        // Sets the flag the way a request in flight would, feeds one response to the callback and
        // returns the last Firebase event as name and bundle.
        fun respond(code: Int, body: String): Pair<String, android.os.Bundle> {
            StatsRequestState.isFetchingConfig = true
            ConfigResponseCallback(app).onResponse(HttpResponse(code, "status", body.toByteArray()))
            assertFalse(StatsRequestState.isFetchingConfig)
            return firebase.last()
        }

        // 500 gives an HTTP-failure event carrying the code. A 200 without a config object gives
        // failed-parsing with type "config". ret 3 is reported as code 3 and stored in
        // last_ret_value_config.
        assertEquals(500, respond(500, "").also { assertEquals(FirebaseStatBroadcast.EVENT_HTTP_FAILURE, it.first) }.second.getInt("code"))
        assertEquals("config", respond(200, """{"command":{}}""").also { assertEquals(FirebaseStatBroadcast.EVENT_FAILED_PARSING, it.first) }.second.getString("type"))
        assertEquals(3, respond(200, """{"command":{"config":{"ret":3}}}""").second.getInt("code"))
        assertEquals(3, StatsUtils.prefs(app).preferences.getInt("last_ret_value_config", 0))
        assertEquals(502, respond(502, "<html>Bad Gateway</html>").second.getInt("code"))
        // A body that is not JSON, even with status 200, counts as a parse failure.
        assertEquals(FirebaseStatBroadcast.EVENT_FAILED_PARSING, respond(200, "OK").first)

        // The config callback's onFailure also clears isSendingEvents, not only isFetchingConfig.
        StatsRequestState.isSendingEvents = true
        ConfigResponseCallback(app).onFailure(IOException("down"))
        assertEquals(FirebaseStatBroadcast.EVENT_HTTP_FAILURE to "down", firebase.last().let { it.first to it.second.getString("message") })
        assertFalse(StatsRequestState.isSendingEvents)
    }

    @Test
    fun storedEventsGoUpGzippedInBatchesAndOnlyAcceptedOnesAreDeleted() {
        // With a batch of 2 and three stored events, the first upload takes two and leaves one.
        server.logBatch = 2
        initialise()
        val made = (1..3).map { StatsUtils.makeEvent(InternalEventKey.AD_VIEWED, null) }
        runBlocking { StatsUtils.insertEvents(app, made) }

        StatsUtils.sendStatsRequest(app)
        // This call comes while the first upload is in flight, so the server gets a single /stats
        // request.
        StatsUtils.sendStatsRequest(app)
        await { events().size == 1 && !StatsRequestState.isSendingEvents }
        val request = server.received.single { it.path == "/stats" }
        assertEquals("gzip", request.headers.getFirst("Content-Encoding"))
        assertEquals("stats-apk-1.2.1.197", request.headers.getFirst("Pelririx-Stats-Version"))
        assertEquals(made.take(2).map { it.eventId }, uploaded().map { it.getString("id") })
        assertEquals(made[2].eventId, events().single().eventId)
        // The number the server accepted is stored under accepted.
        assertEquals(2, StatsUtils.prefs(app).preferences.getInt("accepted", 0))

        StatsUtils.sendStatsRequest(app)
        await { events().isEmpty() && !StatsRequestState.isSendingEvents }
        // The table is empty now, so this call sends nothing and the count of /stats requests
        // stays at 2.
        StatsUtils.sendStatsRequest(app)
        await { !StatsRequestState.isSendingEvents }
        assertEquals(2, server.received.count { it.path == "/stats" })
    }

    @Test
    fun eachStatsFailureSendsItsEventAndDeletesNothing() {
        initialise()
        listen()
        runBlocking { StatsUtils.insertEvent(app, StatsUtils.makeEvent(InternalEventKey.DAU, null)) }
        // The payload is built once from the stored DAU event and shared by every response fed
        // below.
        val payload = StatsPayload().also(RequestBuilder(app, events().map { it.asJson() }))
        fun respond(code: Int, body: String): Pair<String, android.os.Bundle> {
            StatsRequestState.isSendingEvents = true
            StatsHttpCallback(app, payload).onResponse(HttpResponse(code, "status", body.toByteArray()))
            assertFalse(StatsRequestState.isSendingEvents)
            return firebase.last()
        }

        // A 200 whose ret is not 0 is still a parse failure; it carries the ret as its code and
        // stores it in last_ret_value_stats.
        assertEquals(4, respond(200, """{"ret":4}""").also { assertEquals(FirebaseStatBroadcast.EVENT_FAILED_PARSING, it.first) }.second.getInt("code"))
        assertEquals(4, StatsUtils.prefs(app).preferences.getInt("last_ret_value_stats", 0))
        assertEquals("stats", respond(200, "{}").also { assertEquals(FirebaseStatBroadcast.EVENT_FAILED_PARSING, it.first) }.second.getString("type"))
        assertEquals(503, respond(503, "").also { assertEquals(FirebaseStatBroadcast.EVENT_HTTP_FAILURE, it.first) }.second.getInt("code"))
        assertEquals(502, respond(502, "<html>Bad Gateway</html>").second.getInt("code"))
        assertEquals(FirebaseStatBroadcast.EVENT_FAILED_PARSING, respond(200, "OK").first)
        StatsHttpCallback(app, payload).onFailure(IOException("down"))
        // No failed response and no onFailure removed the stored event.
        assertEquals(1, events().size)
    }
}
