/*
 * Exercises the public entry points on PelririxStats. Initialisation is tested inside and outside
 * the app's process, and with and without manifest meta-data. The dispatch calls for events,
 * custom revenue, ads, reported purchases and billing are tested after it. Most tests check which
 * arguments are rejected with IllegalArgumentException or InitException, then what a valid call
 * leaves in the event store, on the server or in the recorded Firebase events.
 */
package com.pelririx.android.stats

import android.os.Looper
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.InitException
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import state.SdkState
import java.time.Duration
import java.util.concurrent.TimeUnit

class PublicCallsTest : HostTest() {
    @Test
    fun initialiseRunsOnlyInTheMainProcess() {
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.initialise(null) }
        // Under this process name initialise still stores appContext but leaves the state
        // NOT_INITIALISED, so dispatchEvent keeps throwing InitException.
        ShadowApplication.setProcessName("com.pelririx.host:remote")
        PelririxStats.initialise(app)
        assertEquals(app, PelririxStats.appContext)
        assertEquals(SdkState.NOT_INITIALISED, PelririxStats.sdkState)
        assertThrows(InitException::class.java) { PelririxStats.dispatchEvent(app, InternalEventKey.AD_VIEWED) }
    }

    @Test
    fun initialiseGoesAheadInAHostWithoutMetaData() {
        // With the application meta-data removed, initialise must still reach INITIALISED.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = null
        initialise()
        assertEquals(SdkState.INITIALISED, PelririxStats.sdkState)
    }

    @Test
    fun initialiseWaitsForTheCdoClientIdWhenTheHostCarriesCdo() {
        // With these two meta-data keys present, initialise waits on the is_cdo_clid_received
        // preference instead of finishing.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.apply {
            putString("com.calldorado.AccountId", "account")
            putString("com.calldorado.AppId", "app")
        }
        PelririxStats.initialise(app)
        assertEquals(SdkState.WAITING_FOR_CDO_ID, PelririxStats.sdkState)
        // Six seconds of looper time without the flag must not be enough to leave the waiting
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(SdkState.WAITING_FOR_CDO_ID, PelririxStats.sdkState)

        // Once the flag is set, three more seconds of looper time must be enough to reach
        // INITIALISED, after which a config request goes out.
        StatsUtils.prefs(app).put("is_cdo_clid_received", true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(SdkState.INITIALISED, PelririxStats.sdkState)
        await { server.received.any { it.path == "/config" } }
    }

    @Test
    fun anAppStartAddsTheDausOfTheDaysSinceTheLast() {
        initialise()
        // The synthetic flag separates DAUs from actual starts from DAUs added for days in
        // between.
        fun daus() = recorded(InternalEventKey.DAU.printableName).map { params(it).getBoolean("synthetic") }
        appStart()
        await { daus() == listOf(false) }
        appStart()
        // With the last DAU set 3 days back, the next start must bring the total to 4, of which 2
        // are synthetic.
        StatsUtils.prefs(app).setLatestDauTimestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))
        appStart()
        await { daus().size == 4 }
        assertEquals(listOf(false, false, true, true), daus())
    }

    @Test
    fun dispatchEventStoresAndUploadsUnlessNotForced() {
        assertThrows(InitException::class.java) { PelririxStats.dispatchEvent(app, InternalEventKey.AD_VIEWED) }
        initialise()
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchEvent(null, InternalEventKey.AD_VIEWED) }
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchEvent(app, null) }

        // false keeps the event in the database without uploading it. The PRODUCTS key is stored
        // under the name product_details_response_listener_response_event.
        PelririxStats.dispatchEvent(app, InternalEventKey.PRODUCTS, mapOf("sku" to "gold"), false)
        await { events().size == 1 }
        assertTrue(uploaded().isEmpty())
        // A default dispatch uploads everything waiting, the earlier event first, and leaves the
        // store empty.
        PelririxStats.dispatchEvent(app, InternalEventKey.AD_VIEWED)
        await { events().isEmpty() }
        assertEquals(listOf("product_details_response_listener_response_event", "ad_viewed"), uploaded().map { it.getString("name") })
        assertEquals("gold", params(uploaded()[0]).getString("sku"))
    }

    @Test
    fun customRevenueIsValidatedStoredUploadedAndSentToFirebase() {
        assertThrows(InitException::class.java) { PelririxStats.dispatchCustomRevenueEvent("rev") }
        initialise()
        listen()
        // Names that are null, contain a space, or run to 256 characters are rejected.
        for (name in listOf(null, "not valid", "x".repeat(256))) {
            assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchCustomRevenueEvent(name) }
        }
        // Each case breaks one rule: a blank name, an empty, two-letter or unknown currency code,
        // a null value, or NaN.
        for ((name, value, currency) in listOf(
            Triple(" ", 1.0, "EUR"), Triple("rev", 1.0, ""), Triple("rev", 1.0, "EU"),
            Triple("rev", 1.0, "ABC"), Triple("rev", null, "EUR"), Triple("rev", Double.NaN, "EUR")
        )) {
            assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchCustomRevenueEvent(name, value, currency) }
        }

        PelririxStats.dispatchCustomRevenueEvent("month_pass", 4.99, "EUR")
        // The one-argument form, with no value or currency, is accepted.
        PelririxStats.dispatchCustomRevenueEvent("tip")
        await { recorded("custom_revenue").size == 2 && firebaseNames().containsAll(listOf("month_pass", "tip")) }
        val streams = recorded("custom_revenue").map { params(it) }.sortedBy { it.getString("revenue_stream_id") }
        // The stream id is the event name in upper case.
        assertEquals(listOf("MONTH_PASS", "TIP"), streams.map { it.getString("revenue_stream_id") })
        assertEquals("EUR", streams[0].getString("currency"))
        assertEquals(4.99, firebase.single { it.first == "month_pass" }.second.getDouble("value"), 0.0)
        // Each revenue event also sends custom_revenue to Firebase next to the host-named event, 2
        // in all.
        assertEquals(2, firebaseNames().count { it == "custom_revenue" })
    }

    @Test
    fun adClicksAndViewsAreStoredWithTheirAdUnitEvenWhenMissing() {
        initialise()
        // A null ad unit is accepted, and the stored params then hold no adunit value.
        PelririxStats.dispatchAdClickedEvent(null)
        PelririxStats.dispatchAdViewedEvent("unit-1")
        await { recorded().size == 2 }
        assertTrue(params(recorded("ad_clicked").single()).isNull("adunit"))
        assertEquals("unit-1", params(recorded("ad_viewed").single()).getString("adunit"))
    }

    @Test
    fun onlyAValidAdImpressionSendsTheFiveFirebaseEvents() {
        initialise()
        listen()
        // A null revenue is rejected outright, while the negative one below is stored as an error
        // event.
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchAdImpressionEvent(null, "USD") }
        // 0.002 USD is valid and must send five Firebase events whose names start with
        // ad_impression.
        PelririxStats.dispatchAdImpressionEvent(0.002, "USD", "unity")
        await { firebaseNames().count { it.startsWith("ad_impression") } == 5 }
        assertEquals("unity", firebase.first { it.first == "ad_impression" }.second.getString("ad_source"))

        // -1.0 is stored as av_ad_impression_error and sends nothing to Firebase, leaving the
        // count at five.
        PelririxStats.dispatchAdImpressionEvent(-1.0, "USD")
        await { recorded("av_ad_impression_error").size == 1 }
        assertEquals(1, recorded("av_ad_impression").size)
        assertEquals(5, firebaseNames().count { it.startsWith("ad_impression") })
    }

    @Test
    fun aReportedPurchaseIsStoredWithItsPayload() {
        initialise()
        // Blank input fails the argument check, and malformed JSON fails while being parsed.
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.reportPurchase(" ") }
        assertThrows(JSONException::class.java) { PelririxStats.reportPurchase("{oops") }
        // The stored country is copied into the event as gp-country.
        StatsUtils.prefs(app).setCountryCode("DE")
        PelririxStats.reportPurchase("""{"orderId":"GPA.1","productId":"coins"}""")
        await { recorded("purchases_updated_listener_event").size == 1 }
        val update = params(recorded("purchases_updated_listener_event")[0])
        assertEquals("1.2.1.197", update.getString("billing-sdk"))
        assertEquals("DE", update.getString("gp-country"))
        assertEquals("GPA.1", update.getJSONObject("purchase-update").getJSONObject("purchase").getString("orderId"))
    }

    @Test
    fun aBillingEventIsStoredUnderItsValidityAndOnlyAValidOneGoesToFirebase() {
        initialise()
        listen()
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchBillingEvent(null) }
        // 1,990,000 micros in USD is valid and reported as 1.99. NOPE is not a currency code, so
        // the subscription below is stored as av_in_app_subscription_error and never reaches
        // Firebase.
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("gold", "GPA.2", 1_990_000, "USD", "US", BillingAction.Purchase))
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("vip", "GPA.3", 990_000, "NOPE", action = BillingAction.Subscription))
        await { recorded("av_in_app_purchase").size == 1 && recorded("av_in_app_subscription_error").size == 1 && "in_app_purchase" in firebaseNames() }
        assertEquals(1.99, params(recorded("av_in_app_purchase")[0]).getDouble("value"), 0.0)
        assertEquals(1.99, firebase.single { it.first == "in_app_purchase" }.second.getDouble("value"), 0.0)
        assertTrue("in_app_subscription" !in firebaseNames())
    }
}
