/*
 * Before each test, resets the SDK's static state, the billing and request flags, and the process
 * lifecycle. It then starts a new server and points HttpRequest at it through a system property.
 * After each test it waits for config and event uploads to finish before closing the server. The
 * helpers drive the main looper, read the events held in the database or uploaded to the server,
 * and trigger app starts.
 */
package com.pelririx.android.stats

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import billing.BillingManager
import com.android.billingclient.api.PlayStoreStandIn
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import network.HttpRequest
import network.StatsRequestState
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StatsServerStandIn
import state.SdkState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host app's part: a fresh SDK in a fresh app, pointed at a fresh server stand-in, with a
 * Firebase callback that records what it is given.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var app: Application
    lateinit var server: StatsServerStandIn
    /**
     * Holds every name and bundle passed to the listen() callback, in arrival order.
     */
    val firebase = CopyOnWriteArrayList<Pair<String, Bundle>>()

    @Before
    fun startHost() {
        AndroidKeyStoreStandIn.install()
        // Nulling these static fields by reflection makes the next test open a new database,
        // reload preferences and start with no Firebase callback.
        for ((owner, field) in listOf(StatsUtils to "dbInstance", StatsUtils to "localPrefs", PelririxStats to "firebaseEventCallback")) {
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Otherwise the state reached by an earlier test would carry over into the next one.
        PelririxStats.sdkState = SdkState.NOT_INITIALISED
        earlyFirebaseEvents().clear()
        StatsRequestState.clear()
        BillingManager.billingClient = null
        BillingManager.historyInProgress = false
        BillingManager.purchasesInProgress = false
        PlayStoreStandIn.clear()
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        app = RuntimeEnvironment.getApplication()
        server = StatsServerStandIn()
        System.setProperty(HttpRequest.SERVER_PROPERTY, server.address)
    }

    @After
    fun stopHost() {
        // Waits until no config or event upload is in flight, so none of them reaches a closed
        // server.
        await { !StatsRequestState.isFetchingConfig && !StatsRequestState.isSendingEvents }
        System.clearProperty(HttpRequest.SERVER_PROPERTY)
        server.close()
    }

    fun listen() = PelririxStats.listenToFirebaseEvents { name, bundle -> firebase.add(name to bundle) }

    fun firebaseNames() = firebase.map { it.first }

    /**
     * Reads the private list in which Firebase events sent before any callback exists are queued.
     */
    private fun earlyFirebaseEvents() = PelririxStats.javaClass.getDeclaredField("earlyFirebaseEventsList")
        .apply { isAccessible = true }.get(null) as MutableList<*>

    /** Initialises as a host does and waits until the config has been received and reported. */
    fun initialise() {
        PelririxStats.initialise(app)
        // After startHost no callback is set, so the config-received event lands in the queue, and
        // its arrival marks the end of initialisation.
        await { earlyFirebaseEvents().any { (it as Pair<*, *>).first == FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED } }
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Robolectric holds posted main-looper tasks until idle runs them; the 10 ms sleep
            // gives background work time between polls.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // After 10 seconds check throws an IllegalStateException saying "timed out", which
            // fails the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Blocks the test thread to read up to 1000 events still held in the database.
     */
    fun events(): List<Event> = runBlocking { StatsUtils.getDb(app).eventDao().getEvents(1000) }

    /**
     * Flattens the events arrays of every /stats request body into one list.
     */
    fun uploaded() = server.received.filter { it.path == "/stats" }.flatMap { r ->
        r.body!!.getJSONObject("stats").getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    }

    /** Events the SDK holds or has uploaded, once each. */
    fun recorded() = (events().map { it.asJson() } + uploaded()).distinctBy { it.getString("id") }

    fun recorded(name: String) = recorded().filter { it.getString("name") == name }

    fun params(event: org.json.JSONObject): org.json.JSONObject = event.getJSONObject("optional-params")

    /**
     * Setting CREATED before ON_START makes every call a new transition to STARTED, so each call
     * counts as an app start.
     */
    fun appStart() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
        .apply { currentState = Lifecycle.State.CREATED }.handleLifecycleEvent(Lifecycle.Event.ON_START)
}
