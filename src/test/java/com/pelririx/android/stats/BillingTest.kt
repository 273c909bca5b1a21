/*
 * Drives the billing flow from the host side. Each test loads PlayStoreStandIn with products,
 * current purchases and history, then calls BillingManager.initBillingFlow or onPurchasesUpdated.
 * It then waits until the resulting events are held or uploaded, and until the expected
 * subscription and in-app rows reach the database. The private helpers build ProductDetails and
 * Purchase objects from JSON, so a test only has to state ids, types and prices.
 */
package com.pelririx.android.stats

import app.stats.tasks.checkIapEventExistsCoroutine
import billing.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class BillingTest : HostTest() {
    /**
     * An in-app product carries its price as oneTimePurchaseOfferDetails; a subscription carries
     * it as the only pricing phase of a single offer.
     */
    private fun product(id: String, type: String, micros: Long): ProductDetails {
        val price = JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "EUR")
        val json = JSONObject().put("productId", id).put("type", type)
        if (type == BillingManager.IN_APP) json.put("oneTimePurchaseOfferDetails", price)
        else json.put("subscriptionOfferDetails", JSONArray().put(JSONObject().put("pricingPhases", JSONArray().put(price))))
        return ProductDetails(json.toString())
    }

    private fun purchase(id: String, orderId: String) = Purchase(JSONObject().put("productId", id).put("orderId", orderId).toString(), "sig")

    /**
     * vip is a subscription at 4,990,000 micros, which is 4.99 EUR, and coins is in-app at 990,000
     * micros, which is 0.99 EUR.
     */
    private fun sell() = PlayStoreStandIn.products.addAll(listOf(product("vip", BillingManager.SUBS, 4_990_000), product("coins", BillingManager.IN_APP, 990_000)))

    /**
     * Blocks the test thread to read every stored subscription row as an order id to renew count
     * pair.
     */
    private fun subs() = runBlocking { StatsUtils.getAllSubEvents(app) }.map { it.orderId to it.renewCount }

    private fun iaps() = runBlocking { StatsUtils.getAllIapEvents(app) }.map { it.orderId }

    @Test
    fun theFlowConnectsStoresTheCountryAndFetchesWhenThePollIntervalHasPassed() {
        // The server limits purchase fetches to one every 2 hours; the steps below check both
        // sides of that limit.
        server.pollIntervalHours = 2
        initialise()
        val prefs = StatsUtils.prefs(app)
        PlayStoreStandIn.countryCode = "NO"
        BillingManager.initBillingFlow(app, false)
        await { BillingManager.billingClient!!.isReady && prefs.country == "NO" }
        val fetched = prefs.preferences.getLong("last_fetched_purchases", -1)
        assertTrue(fetched > 0)

        PlayStoreStandIn.countryCode = "SE"
        BillingManager.initBillingFlow(app, false)
        await { prefs.country == "SE" }
        // An unchanged timestamp shows the country was refreshed without a purchase fetch.
        assertEquals(fetched, prefs.preferences.getLong("last_fetched_purchases", -1))
        // Moving the fetch time 3 hours back passes the 2-hour interval, so the next init must
        // fetch again and store a time no older than fetched.
        prefs.setLastFetchedPurchases(fetched - TimeUnit.HOURS.toMillis(3), true)
        BillingManager.initBillingFlow(app, false)
        await { prefs.preferences.getLong("last_fetched_purchases", -1) >= fetched }

        // A client whose connection has ended must be replaced by a new one on the next init, not
        // reused.
        val closed = BillingManager.billingClient!!.apply { endConnection() }
        BillingManager.initBillingFlow(app, false)
        assertNotSame(closed, BillingManager.billingClient)
        await { BillingManager.billingClient!!.isReady }
    }

    @Test
    fun historyAndCurrentPurchasesAreReportedAndAVanishedOrderIsCancelled() {
        initialise()
        listen()
        // GPA.OLD goes through checkIapEventExistsCoroutine before the store lists any purchase.
        // The final assertions expect in_app_purchase_cancelled to fire and no in-app row to
        // remain.
        runBlocking { checkIapEventExistsCoroutine(app, "GPA.OLD")(this) }
        sell()
        // The test expects this order to be stored as GPA.5 with a renew count of 5, the ..4
        // suffix plus one, and to fire subscription_renewed_5.
        PlayStoreStandIn.purchases[BillingManager.SUBS] = mutableListOf(purchase("vip", "GPA.5..4"))
        PlayStoreStandIn.purchases[BillingManager.IN_APP] = mutableListOf(purchase("coins", "GPA.6"))
        for ((type, id) in listOf(BillingManager.SUBS to "vip", BillingManager.IN_APP to "coins")) {
            PlayStoreStandIn.history[type] = mutableListOf(PurchaseHistoryRecord(JSONObject().put("productId", id).toString(), "sig"))
        }
        BillingManager.initBillingFlow(app, false)
        // Each product has one history record and one current purchase, which gives 2 of each.
        await {
            recorded("purchase_history").size == 2 && recorded("purchase_current").size == 2 &&
                firebaseNames().containsAll(listOf("in_app_purchase_cancelled", "subscription_renewed", "subscription_renewed_5"))
        }

        assertEquals(setOf("vip", "coins"), recorded("purchase_history").map { params(it).getJSONObject("record").getJSONObject("details").getString("productId") }.toSet())
        val current = recorded("purchase_current").map { params(it).getJSONObject("purchase-current") }
        assertEquals(setOf("GPA.5..4" to "vip", "GPA.6" to "coins"), current.map { it.getJSONObject("purchase").getString("orderId") to it.getJSONObject("details").getString("productId") }.toSet())
        // Only the subscription row remains; neither GPA.6 nor GPA.OLD keeps an in-app row.
        assertEquals(listOf("GPA.5" to 5), subs())
        assertEquals(emptyList<String>(), iaps())
    }

    @Test
    fun anUpdatedSubscriptionAndAProductFoundOnlyAsInAppAreTrackedAndStored() {
        initialise()
        listen()
        sell()
        BillingManager.initBillingFlow(app, true)
        await { BillingManager.billingClient!!.isReady }
        // One update carries both purchases. Each must yield its own listener event, a billing
        // event of its product type, a database row and a Firebase event.
        BillingManager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase("vip", "GPA.8"), purchase("coins", "GPA.9")))
        await {
            recorded("purchases_updated_listener_event").size == 2 && recorded("av_in_app_subscription").size == 1 &&
                recorded("av_in_app_purchase").size == 1 && subs().isNotEmpty() && iaps().isNotEmpty() &&
                firebaseNames().containsAll(listOf("in_app_subscription", "in_app_purchase"))
        }
        // 4,990,000 micros divided by one million gives the reported value of 4.99.
        assertEquals(4.99, params(recorded("av_in_app_subscription")[0]).getDouble("value"), 0.0)
        assertEquals("GPA.9", params(recorded("av_in_app_purchase")[0]).getString("order_id"))
        // A subscription first seen through an update is stored with renew count 0.
        assertEquals(listOf("GPA.8" to 0), subs())
        assertEquals(listOf("GPA.9"), iaps())
    }

    @Test
    fun aRecordAndAPurchaseOfAProductNoLongerSoldAreReportedWithoutDetails() {
        initialise()
        // sell() is not called, so retired matches no product and no details can be attached.
        PlayStoreStandIn.history[BillingManager.SUBS] = mutableListOf(PurchaseHistoryRecord(JSONObject().put("productId", "retired").toString(), "sig"))
        PlayStoreStandIn.purchases[BillingManager.IN_APP] = mutableListOf(purchase("retired", "GPA.7"))
        BillingManager.initBillingFlow(app, false)
        await { recorded("purchase_history").size == 1 && recorded("purchase_current").size == 1 }
        // Both records must lack the details key entirely.
        assertFalse(params(recorded("purchase_history")[0]).getJSONObject("record").has("details"))
        assertFalse(params(recorded("purchase_current")[0]).getJSONObject("purchase-current").has("details"))

        // The update path must likewise report the purchase without details.
        BillingManager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase("retired", "GPA.8")))
        await { recorded("purchases_updated_listener_event").size == 1 }
        assertFalse(params(recorded("purchases_updated_listener_event")[0]).getJSONObject("purchase-update").has("details"))
    }
}
