package com.pelririx.host

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import billing.BillingManager
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import network.HttpRequest
import network.StatsRequestState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StatsServerStandIn
import java.time.Duration

/**
 * A host app's use of the SDK under Robolectric, against the server and Play Billing stand-ins:
 * run with the README's example command; it prints what the server received and which Firebase
 * events the callback got.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val app: Application = RuntimeEnvironment.getApplication()
        val firebase = mutableListOf<String>()
        StatsServerStandIn().use { server ->
            System.setProperty(HttpRequest.SERVER_PROPERTY, server.address)
            PelririxStats.initialise(app)
            PelririxStats.listenToFirebaseEvents { name, bundle -> firebase += if (bundle.isEmpty) name else "$name $bundle" }
            settle { StatsUtils.prefs(app).getCgId().isNotEmpty() }

            (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
                .apply { currentState = Lifecycle.State.CREATED }.handleLifecycleEvent(Lifecycle.Event.ON_START)
            PelririxStats.dispatchEvent(app, InternalEventKey.PRODUCTS, mapOf("screen" to "shop"))
            PelririxStats.dispatchAdViewedEvent("banner-home")
            PelririxStats.onAdViewed()
            PelririxStats.dispatchAdClickedEvent("banner-home")
            PelririxStats.dispatchAdImpressionEvent(0.0042, "USD", "example-network")
            PelririxStats.dispatchCustomRevenueEvent("season_pass", 4.99, "EUR")
            BillingManager.initBillingFlow(app, true)
            settle { BillingManager.billingClient?.isReady == true }
            // Six events: the app start's DAU and the five dispatches. Those that a send in flight
            // left behind go up with the next scheduled send, 15 minutes on.
            settle { (received(server).map { it.getString("id") } + stored(app)).toSet().size >= 6 }
            while (stored(app).isNotEmpty()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
                settle { true }
            }

            println("Config requests: " + server.received.count { it.path == "/config" } + ", cgid " + StatsUtils.prefs(app).getCgId())
            println("Store country: " + BillingManager.localPrefs.country)
            received(server).forEach {
                println("Server received: ${it.getString("name")} ${it.optJSONObject("optional-params") ?: ""}")
            }
            firebase.forEach { println("Firebase event: $it") }
            System.clearProperty(HttpRequest.SERVER_PROPERTY)
        }
    }

    private fun stored(app: Application) = runBlocking { StatsUtils.getEvents(app) }.map { it.eventId }

    private fun received(server: StatsServerStandIn) = server.received.filter { it.path == "/stats" }.flatMap { request ->
        val events = request.body!!.getJSONObject("stats").getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it) }
    }

    /** Runs the main looper until the condition holds and no request is in flight. */
    private fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!(condition() && !StatsRequestState.isFetchingConfig && !StatsRequestState.isSendingEvents) &&
            System.currentTimeMillis() < end)
    }
}
