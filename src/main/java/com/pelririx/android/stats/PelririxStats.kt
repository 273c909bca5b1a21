package com.pelririx.android.stats

import android.content.Context
import android.os.Build
import android.os.Bundle

import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.AdUnitException
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import app.stats.tasks.PurchaseJsonBuilder
import payload.StatsPayload

import state.SdkState

object PelririxStats {

    const val TAG = "PelririxStats"

    @Volatile
    internal var sdkState: SdkState = SdkState.NOT_INITIALISED

    lateinit var appContext: Context
    /**
     * Set by listenToFirebaseEvents(). It is checked with isInitialized before use, so events sent
     * before registration are queued.
     */
    private lateinit var firebaseEventCallback: (event: String, bundle: Bundle) -> Unit
    /**
     * Guarded by the lock on sendFirebaseEvent. Entries are removed only after they have been
     * delivered.
     */
    private val earlyFirebaseEventsList: MutableList<Pair<String, Bundle?>> = mutableListOf()

    /**
     * Call this method to enable or disable writing logs to files.
     * Only has an effect on Android 8.0 (API 26) and above.
     *
     * @param enabled If true, logs will be written to files; otherwise, file writing will be disabled. Defaults to true when null.
     * @param context The context of the application or activity calling the method.
     */
    fun enableDebugFileWriting(context: Context?, enabled: Boolean?) {
        // A null context or an API level below 26 is ignored silently. A null flag means enabled.
        if (context != null && Build.VERSION.SDK_INT >= 26) {
            StatsUtils.enableFileWriting(
                context,
                enabled ?: true
            )
        }
    }

    /**
     * Initialises the Pelririx Stats.
     *
     * @param context The context of the application or activity calling the method.
     */
    @Synchronized
    fun initialise(
        context: Context?
    ) {
        val ctx = context ?: throw IllegalArgumentException("Context is null")
        // appContext is set before the process check, so methods that use appContext work even
        // when initialisation is skipped in a secondary process.
        appContext = ctx
        // skip when running in a process other than the main one
        if (StatsUtils.getProcessName() != StatsUtils.getApplicationId(ctx)) {
            logd { "Not running in the main process, skipping initialisation" }
            return
        }
        // Repeated calls after the first successful one return here.
        if (sdkState != SdkState.NOT_INITIALISED) return

        // persistence for IDs
        val persistence = StatsUtils.prefs(ctx)

        if (StatsUtils.isCdoPresent(ctx) &&
            !persistence.preferences.getBoolean("is_cdo_clid_received", false)
        ) {
            logd { "Waiting for the cdo clid before initialising" }
            // requireInit only rejects NOT_INITIALISED, so dispatch calls are accepted while this
            // wait runs. A second initialise() call returns early at the state check.
            sdkState = SdkState.WAITING_FOR_CDO_ID
            // delay suspends without blocking the main thread; only the preference reads run on
            // it.
            CoroutineScope(Dispatchers.Main).launch {
                // wait until the cdo clid has been received
                val now = System.currentTimeMillis()
                // Polls every 3 seconds for at most 60 seconds, so about 20 checks. When the time
                // runs out, requests are initialised anyway, so a missing clid delays
                // initialisation but never blocks it.
                while (System.currentTimeMillis() - now < 60_000 &&
                    !persistence.preferences.getBoolean("is_cdo_clid_received", false)
                ) {
                    delay(3_000)
                }

                logd { "Initialising requests" }
                StatsUtils.initRequests(ctx)
                sdkState = SdkState.INITIALISED
            }
        } else {
            logd { "Initialising requests" }
            StatsUtils.initRequests(ctx)
            sdkState = SdkState.INITIALISED
        }
    }

    /**
     * True if debug logging is enabled.
     */
    fun isDebug(): Boolean = StatsLogger.isDebugEnabled()

    /**
     * This method allows you to get a callback for any firebase event the Pelririx Stats SDK dispatches.
     * Note the callback is invoked on the thread that sends the event, which may be a background thread.
     *
     * @param callback
     */
    fun listenToFirebaseEvents(callback: ((event: String, bundle: Bundle) -> Unit)?) {
        // assign the callback
        firebaseEventCallback =
            callback ?: throw IllegalArgumentException("Firebase Event Callback is null")
        // send the retention events that are still relevant
        dispatchRetentionEventsIfNeeded()
    }

    /**
     * Dispatches an event to the associated backend.
     *
     * Call this if you want Pelririx Stats to handle the dispatching of the event to the Pelririx server.
     *
     * @param context The context of the application or activity calling the method.
     * @param key A custom, individualised InternalEventKey to associate with this event.
     */
    fun dispatchEvent(
        context: Context?,
        key: InternalEventKey?,
        params: Map<String, Any>? = null,
        forceSend: Boolean? = true
    ) {
        // Argument and init checks run synchronously and throw to the caller. Storing and syncing
        // happen later on the IO dispatcher.
        val ctx = context ?: throw IllegalArgumentException("Context is null")
        val k = key ?: throw IllegalArgumentException("EventName is null")
        requireInit("dispatchEvent")
        val event = StatsUtils.makeEvent(k, params)
        // forceSend is passed through as given and may be null.
        CoroutineScope(Dispatchers.IO).launch { StatsUtils.insertEventAndSync(ctx, event, forceSend) }
    }

    /**
     * Dispatches custom revenue event without Value and Currency params
     * @param eventName is an array of alphabets both lowercase and uppercase formatted without any
     * white space. The maximum size of the event name should be 256 characters
     * @throws IllegalArgumentException
     * @throws InitException
     */
    @Throws(Exception::class)
    fun dispatchCustomRevenueEvent(
        eventName: String?
    ) {
        // check init
        requireInit("dispatchEvent")

        // check form
        if (eventName == null) throw IllegalArgumentException("EventName is null")

        when {
            // only (a-z,A-Z,0-9,_) are required for eventName + non-empty
            !StatsUtils.isValidForm(eventName) -> {
                throw IllegalArgumentException("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)")
            }
            // up to 255 chars
            !StatsUtils.isWithin255CharLength(eventName) -> {
                throw IllegalArgumentException("Event name should not be longer then 256 chars")
            }
        }

        // dispatch
        val event = StatsUtils.makeCustomRevenueEvent(eventName.uppercase())
        CoroutineScope(Dispatchers.IO).launch {
            StatsUtils.trackRevenue(appContext, event)
            onCustomRevenueOccurred(eventName)
        }
    }

    /**
     * Dispatches custom revenue event with Value and Currency params
     * @param value is Double of event revenue
     * @param currency is 3 letters currency
     * @param eventName is an array of alphabets both lowercase and uppercase formatted without any
     * white space. The maximum size of the event name should be 256 characters
     * @throws IllegalArgumentException
     * @throws InitException
     */
    @Throws(Exception::class)
    fun dispatchCustomRevenueEvent(
        eventName: String?,
        value: Double?,
        currency: String?
    ) {
        // check init
        requireInit("dispatchEvent")

        // params validation
        when {
            // not null or blank
            eventName.isNullOrBlank() -> {
                throw IllegalArgumentException("Event name should not be null or blank")
            }
            // only (a-z,A-Z,0-9,_) are required for eventName + non-empty
            !StatsUtils.isValidForm(eventName!!) -> {
                throw IllegalArgumentException("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)")
            }
            // up to 255 chars
            !StatsUtils.isWithin255CharLength(eventName) -> {
                throw IllegalArgumentException("Event name should not be longer then 256 chars")
            }
            // not null or blank
            currency.isNullOrBlank() -> {
                throw IllegalArgumentException("Event currency should is null or blank")
            }
            // currency 3 lettes
            !StatsUtils.isThreeLetters(currency!!) -> {
                throw IllegalArgumentException("Event currency should be 3 letters!")
            }
            // valid currency
            !StatsUtils.isValidCurrency(currency) -> {
                throw IllegalArgumentException("Unknown currency, please use a valid currency!")
            }
            // value cannot be NaN is null
            value == null || value.isNaN() -> {
                throw IllegalArgumentException("Event value is null or not a number")
            }
        }

        val event = StatsUtils.makeCustomRevenueEvent(
            eventName.uppercase(), value, currency.uppercase()
        )

        // dispacth
        CoroutineScope(Dispatchers.IO).launch {
            StatsUtils.trackRevenue(appContext, event)
            onCustomRevenueOccurred(eventName, value, currency)
        }
    }

    // COMMON //

    /**
     * This method should be called when an ad is viewed - to increment the viewed
     * metric related to Firebase logging events
     */
    fun onAdViewed() {
        val theAdsViewed = StatsUtils.onAdViewed(appContext)

        // check the ad viewed counter
        val keysToSend = mutableListOf<FirebaseKey>()
        keysToSend.add(FirebaseKey.AdViewed)
        // The counter is compared for equality, so each milestone key is sent only on the call
        // whose count matches it exactly. The plain AdViewed key is sent on every call.
        if (theAdsViewed == 21L) {
            keysToSend.add(FirebaseKey.AdViewed21)
        } else if (theAdsViewed == 50L) {
            keysToSend.add(FirebaseKey.AdViewed50)
        } else if (theAdsViewed == 200L) {
            keysToSend.add(FirebaseKey.AdViewed200)
        }

        keysToSend.forEach {
            sendFirebaseEvent(it.key)
        }
    }

    /**
     * This method should be called when an ad is clicked - to increment the clicks' metric related
     * to Firebase logging events
     */
    fun onAdClicked() {
        val theAdsClicked = StatsUtils.onAdClicked(appContext)

        // check the ad clicked counter
        val keysToSend = mutableListOf<FirebaseKey>()
        keysToSend.add(FirebaseKey.AdClicked)
        // Only one milestone can match per call. For example, the 10th click sends AdClicked and
        // then AdClicked10.
        if (theAdsClicked == 5L) {
            keysToSend.add(FirebaseKey.AdClicked5)
        } else if (theAdsClicked == 10L) {
            keysToSend.add(FirebaseKey.AdClicked10)
        } else if (theAdsClicked == 25L) {
            keysToSend.add(FirebaseKey.AdClicked25)
        } else if (theAdsClicked == 50L) {
            keysToSend.add(FirebaseKey.AdClicked50)
        }

        keysToSend.forEach {
            sendFirebaseEvent(it.key)
        }
    }

    /**
     * This method should be called when an custom event occurred - to increment the event occurred's metric related
     * to Firebase logging events
     * @param eventName session event's name
     * @param value event's value with Double type
     * @param currency event's currency
     */
    fun onCustomRevenueOccurred(eventName: String?, value: Double? = 0.0, currency: String? = "") {
        val occurred = StatsUtils.onCustomRevenueOccurred(appContext)

        // check the occurred counter
        val keysToSend = mutableListOf<FirebaseKey>()
        keysToSend.add(FirebaseKey.CustomRevenueOccurred)
        if (occurred == 5L) {
            keysToSend.add(FirebaseKey.CustomRevenueOccurred5)
        } else if (occurred == 10L) {
            keysToSend.add(FirebaseKey.CustomRevenueOccurred10)
        } else if (occurred == 20L) {
            keysToSend.add(FirebaseKey.CustomRevenueOccurred20)
        } else if (occurred == 50L) {
            keysToSend.add(FirebaseKey.CustomRevenueOccurred50)
        }

        // Milestone keys are sent before the named event. A null eventName throws only after these
        // have gone out.
        keysToSend.forEach {
            sendFirebaseEvent(it.key)
        }
        // send
        if (value != null && value != 0.0 && currency != null && currency.isNotEmpty()) {
            sendFirebaseEvent(eventName, Bundle().apply {
                putDouble("value", value)
                putString("currency", currency)
                putDouble("av_revenue", value)
                putString("av_currency", currency)
            })
        } else {
            sendFirebaseEvent(eventName)
        }
    }

    /**
     * Throws an InitException if the SDK has not been initialised yet.
     *
     * @param signature Signature of method calling this
     */
    private inline fun requireInit(signature: String) {
        // Only NOT_INITIALISED is rejected; WAITING_FOR_CDO_ID and INITIALISED both pass.
        if (sdkState == SdkState.NOT_INITIALISED) {
            throw InitException("Please call initialise() before calling $signature()")
        }
    }

    /**
     * Send the retention events that are still relevant, ie we need to reach x amount of ads view metrics.
     */
    private fun dispatchRetentionEventsIfNeeded() {
        val relevantEvents = StatsUtils.getRelevantRetentionEvents(appContext)
        relevantEvents.forEach {
            sendFirebaseEvent(it.key)
        }
    }

    /**
     * Process/flush any early events events.
     */
    private fun processEarlyFirebaseEvents() {
        // Only called from sendFirebaseEvent after the callback is known to be initialised, and
        // under its lock.
        if (earlyFirebaseEventsList.isEmpty()) return

        // process events
        earlyFirebaseEventsList.forEach { pair ->
            val bundle = pair.second ?: Bundle()
            firebaseEventCallback.invoke(
                pair.first, bundle
            )
            if (bundle.isEmpty) logd { "Firebase event sent: ${pair.first}" }
            else logd { "Firebase event sent: ${pair.first}, params: $bundle" }
        }
        earlyFirebaseEventsList.clear()
    }

    /**
     * Dispatches an "ad clicked" event
     *
     * @param adUnit Ensure the ad unit ID matches the one used to load the ad!
     */
    @Throws(InitException::class)
    fun dispatchAdClickedEvent(
        adUnit: String?
    ) {
        // check init
        requireInit("dispatchAdClickedEvent")

        // check adunit string
        if (adUnit.isNullOrEmpty()) {
            // A null or empty ad unit is only logged, not thrown, and the event is still
            // dispatched with that value under "adunit".
            try {
                throw AdUnitException("Ad unit string cannot be null or empty")
            } catch (e: AdUnitException) {
                loge(e) { e.message.orEmpty() }
            }
        }

        val event = StatsUtils.makeEvent(
            InternalEventKey.AD_CLICKED,
            mapOf(
                "adunit" to adUnit
            )
        )
        CoroutineScope(Dispatchers.IO).launch { StatsUtils.insertEventAndSync(appContext, event) }
    }

    /**
     * Dispatches an "ad viewed" event
     *
     * @param adUnit Ensure the ad unit ID matches the one used to load the ad!
     */
    fun dispatchAdViewedEvent(
        adUnit: String?
    ) {
        // check init
        requireInit("dispatchAdViewedEvent")

        // check adunit string
        if (adUnit.isNullOrEmpty()) {
            // A null or empty ad unit is only logged, not thrown, and the event is still
            // dispatched with that value under "adunit".
            try {
                throw AdUnitException("Ad unit string cannot be null or empty")
            } catch (e: AdUnitException) {
                loge(e) { e.message.orEmpty() }
            }
        }

        val event = StatsUtils.makeEvent(
            InternalEventKey.AD_VIEWED,
            mapOf(
                "adunit" to adUnit
            )
        )
        CoroutineScope(Dispatchers.IO).launch { StatsUtils.insertEventAndSync(appContext, event) }
    }

    /**
     * Set the Pelririx Publisher ID
     *
     * @param apId The Publisher ID
     */
    fun setApId(apId: String?) {
        // Depends on appContext, so initialise() must have run first.
        StatsUtils.prefs(appContext).setApId(apId)
    }

    /**
     * Set the Pelririx Application ID
     *
     * @param acId The Pelririx Application ID
     */
    fun setAcId(context: Context, acId: String?) {
        // Takes its own context, so it can be called before initialise(). setApId instead depends
        // on appContext.
        StatsUtils.prefs(context).setAcId(acId)
    }

    /**
     * Dispatch an ad impression event for the current user based on the ad impression provider.
     *
     * @param provider The provider holding information to be passed to Pelririx Stats.
     * @see AdImpressionProvider
     */
    fun dispatchAdImpressionEvent(provider: AdImpressionProvider?) {
        // There is no init check here. appContext must already have been set by initialise(),
        // otherwise accessing it fails.
        val prov = provider ?: throw IllegalArgumentException("Ad Impression Provider is null")
        CoroutineScope(Dispatchers.IO).launch { StatsUtils.trackAdImpression(appContext, prov) }
    }

    /**
     * Dispatch an ad impression event for the current user based on the custom ad impression info provided.
     *
     * @param _adValue revenue value of the impression
     * @param _currencyCode currency of the revenue value
     * @param adNetwork ad network name, empty when null
     */
    fun dispatchAdImpressionEvent(
        _adValue: Double?, _currencyCode: String?, adNetwork: String? = ""
    ) {
        val adValue = _adValue ?: throw IllegalArgumentException("Value argument is null")
        val currencyCode =
            _currencyCode ?: throw IllegalArgumentException("Currency argument is null")

        dispatchAdImpressionEvent(
            CustomImpressionProvider(
                adValue, currencyCode, adNetwork = adNetwork ?: ""
            )
        )
    }

    /**
     * Dispatch an ad impression event for the current user based on the custom ad impression info provided.
     *
     * @param _adValue revenue value of the impression
     * @param _currencyCode currency of the revenue value
     */
    fun dispatchAdImpressionEvent(
        _adValue: Double?, _currencyCode: String?
    ) {
        val adValue = _adValue ?: throw IllegalArgumentException("Value argument is null")
        val currencyCode =
            _currencyCode ?: throw IllegalArgumentException("Currency argument is null")

        dispatchAdImpressionEvent(
            CustomImpressionProvider(
                adValue, currencyCode
            )
        )
    }

    @Throws(InitException::class, JSONException::class)
    fun reportPurchase(originalJson: String?) {
        // check init
        requireInit("dispatchAdClickedEvent")

        when {
            // not null or blank
            originalJson == null || originalJson.isBlank() -> {
                throw IllegalArgumentException("The originalJson should not be null or blank")
            }
        }

        // build the purchase payload from the original json
        val purchaseJson = JSONObject(originalJson)
        val payload = StatsPayload().also(PurchaseJsonBuilder(purchaseJson))

        // dispatch
        CoroutineScope(Dispatchers.IO).launch { StatsUtils.recordPurchaseUpdate(appContext, payload) }
    }

    /**
     * Dispatches a billing event
     *
     * @param billingProvider
     */
    fun dispatchBillingEvent(billingProvider: BillingProvider?) {
        // only the provider is checked
        val provider = billingProvider
            ?: throw IllegalArgumentException("Billing Provider is null")

        CoroutineScope(Dispatchers.IO).launch { StatsUtils.trackBilling(appContext, provider) }
    }

    /**
     * Sends a Firebase event to the registered callback, or queues it until a callback is registered.
     *
     * @param eventName
     * @param params
     */
    @Synchronized
    fun sendFirebaseEvent(eventName: String?, params: Bundle? = Bundle()) {
        // A null bundle becomes an empty one, so the callback never receives null.
        val params = params ?: Bundle()
        val name = eventName ?: throw IllegalArgumentException("Event Name is null")
        // callback (note, this is not on main thread!)
        if (::firebaseEventCallback.isInitialized) {
            // Queued events are flushed before the current one, so the callback receives events in
            // the order they were sent. The queue is only emptied by a call to this method, not by
            // registering the callback.
            processEarlyFirebaseEvents()
            firebaseEventCallback.invoke(
                name,
                params
            )
            if (params.isEmpty) logd { "Firebase event sent: $name" }
            else logd { "Firebase event sent: $name, params: $params" }
        } else {
            // Events sent before listenToFirebaseEvents() are kept here. Their order is preserved
            // and they are delivered on the next send after a callback exists.
            val pair = name to params
            earlyFirebaseEventsList.add(pair)
        }
    }
}
