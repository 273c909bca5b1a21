/*
 * Holds the shared helpers of a stats SDK. It builds events, stores them in a Room database
 * created lazily under a mutex, and starts config and stats network requests guarded by
 * process-wide in-flight flags. Event factories and DAU logic read localPrefs, which
 * prefs(context) creates, and the factories throw when it is not yet set. initRequests resets the
 * flags, sends the config request with a stored or freshly read install referrer, schedules
 * periodic work and registers the lifecycle observer. Purchase and subscription helpers compare
 * order ids kept in the database with current ones to find cancellations and renewals.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat.getSystemService
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.storage.StatsDatabase
import currency.validCurrencies
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.stats.lifecycle.ApplicationObserver
import local.StatsPrefs
import network.ConfigParams
import network.HttpRequest
import network.NetworkState
import network.StatsRequestState
import org.json.JSONObject
import payload.StatsPayload
import referrer.readInstallReferrer
import app.stats.tasks.AdImpressionTracker
import app.stats.tasks.CancelledPurchasesCleaner
import app.stats.tasks.ConfigResponseCallback
import app.stats.tasks.InsertEventAndSync
import app.stats.tasks.SubEventRenewalSync
import app.stats.tasks.billingEventCoroutine
import app.stats.tasks.checkIapEventExistsCoroutine
import app.stats.tasks.getAdvertisingIdCoroutine
import app.stats.tasks.loadAndSendEventsCoroutine
import app.stats.tasks.recordPurchaseUpdateCoroutine
import app.stats.tasks.subRenewedEventCoroutine
import work.ConfigRequestScheduler
import work.StatsRequestScheduler
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.days

/**
 * State kept here is process-wide: the database, prefs and listener live as long as the process,
 * and the lateinit fields are filled on first use.
 */
object StatsUtils {

    private const val MESSAGE_ERROR_INIT_FIRST =
        "Please initialize QuickStats first by calling Quickstats.initialise()"
    /**
     * Strips the snapshot suffix once when the object is initialised, so a release string passes
     * through unchanged.
     */
    val BILLING_SDK_VERSION = "1.2.1.197-SNAPSHOT".replace("-SNAPSHOT", "")

    const val PRODUCT_KEYWORD = "details"
    const val PURCHASES_KEYWORD = "purchase"
    const val TAG = "StatsUtils"
    const val BILLING_SDK_JSON_KEY = "purchase-update"
    const val BILLING_SDK_COUNTRY_KEY = "gp-country"
    const val BILLING_SDK_VERSION_KEY = "billing-sdk"

    /**
     * Assigned only inside getDb while dbMutex is held, so one instance is built even with
     * concurrent callers.
     */
    private lateinit var dbInstance: StatsDatabase
    private val dbMutex = Mutex()

    /**
     * Filled by prefs(context); makeEvent, makeCustomRevenueEvent and serverHandshakeComplete
     * throw until it is set, and the DAU helpers use it directly.
     */
    lateinit var localPrefs: StatsPrefs

    /**
     * Kept in a field so the lambda can unregister the very instance that was registered; each
     * call of getValidCdoClientId replaces it.
     */
    lateinit var cdoSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener


    /**
     * Reads the app's own manifest meta-data and returns true only when both entries are present.
     * An app without meta-data has neither.
     */
    fun isCdoPresent(context: Context): Boolean {
        // GET_META_DATA is required here; without it metaData comes back null and the method
        // returns false.
        val appInfo: ApplicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val bundle: Bundle = appInfo.metaData ?: return false
        val accountId: String? = bundle.getString("com.calldorado.AccountId")
        val appId: String? = bundle.getString("com.calldorado.AppId")

        // Bundle.getString returns null when a key is stored with a non-string type, so such
        // entries also count as absent.
        return (accountId != null && appId != null)
    }

    /**
     * Suspends until the "cfgGuid" preference holds a value starting with "b1-" and returns that
     * value. If no such value is ever written, the coroutine stays suspended. The AtomicBoolean
     * lets only the first of the listener or the direct read resume, because resuming a
     * continuation twice throws IllegalStateException.
     */
    suspend fun getValidCdoClientId(context: Context): String = suspendCoroutine { continuation ->
        val cdoPref: SharedPreferences = context.getSharedPreferences("cdo_prefs_unsec", Context.MODE_PRIVATE)
        val resumed = AtomicBoolean(false)
        cdoSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "cfgGuid") {
                // Reads from cdoPref rather than the listener's prefs argument; both point to the
                // same file here.
                val changedVal: String = cdoPref.getString("cfgGuid", "") ?: ""
                if (changedVal.startsWith("b1-") && resumed.compareAndSet(false, true)) {
                    cdoPref.unregisterOnSharedPreferenceChangeListener(cdoSharedPreferenceChangeListener)
                    continuation.resume(changedVal)
                }
            }
        }
        // The listener is registered before the current value is read, so a value written between
        // the two steps still triggers it. Whichever of the two sees the value first resumes.
        cdoPref.registerOnSharedPreferenceChangeListener(cdoSharedPreferenceChangeListener)
        // An empty or missing value falls through and leaves the listener waiting for a later
        // write.
        val resultVal: String = cdoPref.getString("cfgGuid", "") ?: ""

        if (resultVal.startsWith("b1-") && resumed.compareAndSet(false, true)) {
            cdoPref.unregisterOnSharedPreferenceChangeListener(cdoSharedPreferenceChangeListener)
            continuation.resume(resultVal)
        }
    }



    /**
     * Reads the raw "ad_view_count" key, adds one and writes through setAdViewCount, so the setter
     * has to write that same key for the count to grow. The first call returns 1.
     */
    fun onAdViewed(context: Context): Long {
        val statsPrefs = prefs(context)
        val count = statsPrefs.preferences.getLong("ad_view_count", 0L) + 1L
        statsPrefs.setAdViewCount(count)
        return count
    }


    /**
     * Same read, increment and write scheme as onAdViewed, on the "ad_click_count" key.
     */
    fun onAdClicked(context: Context): Long {
        val statsPrefs = prefs(context)
        val count = statsPrefs.preferences.getLong("ad_click_count", 0L) + 1L
        statsPrefs.setAdClickCount(count)
        return count
    }

    /**
     * Same read, increment and write scheme on "custom_revenue_occurences"; the key spelling must
     * match what setCustomRevenueOccurrences writes.
     */
    fun onCustomRevenueOccurred(context: Context): Long {
        val statsPrefs = prefs(context)
        val count = statsPrefs.preferences.getLong("custom_revenue_occurences", 0L) + 1L
        statsPrefs.setCustomRevenueOccurrences(count)
        return count
    }

    /**
     * Returns the midnight of each day from startDate's day up to, but not including, endDate's day.
     * Example: Monday 23:00 to Wednesday 01:00 gives [Mon, Tue], size 2. The same calendar day
     * gives an empty list.
     */
    private fun getDatesBetween(startDate: Date, endDate: Date): List<Date> {
        val dates = mutableListOf<Date>()
        // Both ends are cut to midnight so the loop counts calendar days rather than 24-hour
        // spans.
        val calendar = getCalendarWithoutTime(startDate)
        val endCalendar = getCalendarWithoutTime(endDate)
        // before is strict, so the end day itself is never added.
        while (calendar.before(endCalendar)) {
            val result = calendar.time
            dates.add(result)
            calendar.add(Calendar.DATE, 1)
        }
        return dates
    }

    /**
     * Uses the default time zone, so day boundaries follow the device's local clock.
     */
    private fun getCalendarWithoutTime(date: Date): Calendar {
        val calendar = GregorianCalendar()
        calendar.time = date
        calendar.set(Calendar.HOUR, 0)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    /**
     * Stores the current time as the last DAU; timeSinceLastDauInDays measures days from this
     * value.
     */
    private fun setDauTimestamp() {
        localPrefs.setLatestDauTimestamp(System.currentTimeMillis())
    }


    /**
     * Lifecycle.addObserver on the process lifecycle must be called on the main thread.
     */
    fun registerDau(context: Context) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver(context))
    }

    /**
     * Chooses between back-filling, one DAU or nothing, based on whole calendar days since the
     * stored DAU time. Example: last DAU on Monday and now Thursday gives Mon, Tue, Wed, so 3
     * days: one real event plus 2 synthetic ones dated 1 and 2 days earlier. The timestamp is
     * stored before insertion, so a second call on the same day reports 0 and adds nothing.
     * localPrefs must already be set.
     */
    fun addDausIfMissing(context: Context) {
        val timeSinceLast = timeSinceLastDauInDays()
        when {
            timeSinceLast >= 2 -> {
                setDauTimestamp()
                logd { "Adding missing DAU events" }
                val realEvent = makeEvent(InternalEventKey.DAU, mapOf("synthetic" to false))
                val daus = mutableListOf(realEvent)
                // The real event covers today, so one fewer synthetic event than the day gap is
                // needed.
                val missingDays = timeSinceLast - 1
                logd { "Adding $missingDays synthetic DAU events" }
                // One synthetic DAU per missed day, dated back from the real one
                for (i in 1..missingDays) {
                    // Subtracts whole 24-hour spans from the real event's time, so synthetic
                    // events keep today's time of day instead of being set to midnight.
                    daus.add(makeSyntheticDauEvent(realEvent.time - i.days.inWholeMilliseconds))
                }
                // The insert runs on a fresh IO scope and this method returns at once, without
                // waiting for it.
                CoroutineScope(Dispatchers.IO).launch {
                    insertEvents(context, daus)
                }
            }
            // 1 means the last DAU was yesterday, or that none was ever stored, because the -1
            // sentinel maps to 1.
            timeSinceLast == 1 -> {
                setDauTimestamp()
                logd { "Adding DAU event" }
                val event = makeEvent(InternalEventKey.DAU, mapOf("synthetic" to false))
                CoroutineScope(Dispatchers.IO).launch {
                    insertEvent(context, event)
                }
            }
            else -> {
                // Also reached when the stored time is later than now, such as after the clock
                // moved back: getDatesBetween then returns an empty list, so the gap is 0.
                logd { "DAU already registered today" }
            }
        }

    }


    /**
     * With no stored timestamp this returns 1, so the first call ever records one real DAU and no
     * synthetic ones.
     */
    private fun timeSinceLastDauInDays(): Int {
        val lastDauTimestamp = localPrefs.preferences.getLong("latest_dau_timestamp", -1L)
        if (lastDauTimestamp == -1L) return 1
        return getDatesBetween(
            Date(lastDauTimestamp),
            Date(System.currentTimeMillis())
        ).size
    }

    /**
     * Below API 26 the request is ignored without any message.
     */
    fun enableFileWriting(context: Context, enable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatsLogger.enableFileWriting(context, enable)
        }
    }


    /**
     * Makes a new AvStats event for the given event key
     * @param eventName Such as sdk_initialise, events, integrated etc.
     * @param optionalParams valuePairs for the given event, stored as a JSON string
     * @return The newly created AvStats Event
     */
    fun makeEvent(eventName: InternalEventKey, optionalParams: Map<String, Any?>?): Event {

        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        // Each event gets a random UUID as its id, the current time and the cgId stored at that
        // moment.
        val event = Event(
            eventName,
            UUID.randomUUID().toString(),
            System.currentTimeMillis(),
            localPrefs.getCgId()
        )

        if (optionalParams != null) {
            // With a null map, optionalParams is never assigned. Otherwise the map is copied and
            // serialised with JSONObject, which wraps nested maps and collections.
            val sanitisedParams = removeNullKeyEntriesFromMap(optionalParams)
            val paramsJsonString = JSONObject(sanitisedParams).toString()

            event.optionalParams = paramsJsonString
        }

        return event
    }

    /**
     * Same shape as a makeEvent DAU, but with the caller's timestamp and params fixed to
     * {"synthetic":true}.
     */
    private fun makeSyntheticDauEvent(timestamp: Long): Event {
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        val paramsJsonString = JSONObject(mapOf("synthetic" to true)).toString()

        return Event(
            InternalEventKey.DAU,
            UUID.randomUUID().toString(),
            timestamp,
            localPrefs.getCgId(),
            paramsJsonString
        )
    }


    /** Creates a custom revenue event
     *
     * @param eventName Name of the custom event
     * @return Newly created custom revenue event
     */
    @Throws(Exception::class)
    fun makeCustomRevenueEvent(eventName: String): Event {
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        // The JSON is built by string interpolation, so eventName is inserted into the quoted
        // value exactly as given.
        val event = Event(
            InternalEventKey.CUSTOM_REVENUE,
            UUID.randomUUID().toString(),
            System.currentTimeMillis(),
            localPrefs.getCgId(),
            "{\"revenue_stream_id\":\"$eventName\"}"
        )
        return event
    }

    /** Creates a custom revenue event with a value and its currency
     *
     * @param eventName Name of the custom event
     * @param value Value of the custom event
     * @param eventCurrency Currency code of the value
     * @return Newly created custom revenue event
     */
    @Throws(Exception::class)
    fun makeCustomRevenueEvent(eventName: String,
                               value: Double,
                               eventCurrency: String): Event {
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        // value is written unquoted as a number. Example: ("coins", 2.5, "EUR") gives
        // {"revenue_stream_id":"coins", "value": 2.5, "currency": "EUR"}.
        val event = Event(
            InternalEventKey.CUSTOM_REVENUE,
            UUID.randomUUID().toString(),
            System.currentTimeMillis(),
            localPrefs.getCgId(),
            "{\"revenue_stream_id\":\"$eventName\", \"value\": $value, \"currency\": \"$eventCurrency\"}"
        )
        return event
    }

    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getApplicationId(context: Context): String {
        return context.applicationContext.packageName
    }

    /**
     * On API 28 and above, longVersionCode also carries the major part. Older devices widen the
     * int versionCode. A missing package is logged and gives 0.
     */
    fun getVersionCode(context: Context): Long {
        try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            loge(ex) { "Could not read version code: ${ex.message}" }
        }
        return 0
    }

    /**
     * Returns null either when the lookup fails or when the package declares no versionName.
     */
    fun getVersionName(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (ex: PackageManager.NameNotFoundException) {
            loge(ex) { "Could not read version name: ${ex.message}" }
            null
        }
    }

    fun getAndroidModelManufacturer(): String {
        // Produces "model=<model>,manufacturer=<manufacturer>" with surrounding whitespace trimmed
        // from both values.
        return "model=" + Build.MODEL.trim() + ",manufacturer=" + Build.MANUFACTURER.trim()
    }

    /**
     * networkOperator joins the 3-digit MCC and the 2- or 3-digit MNC. For "310260" this returns
     * 260. An empty string gives 0, leading zeros are lost ("23415" gives 15), and a non-numeric
     * string makes toInt throw NumberFormatException.
     */
    fun getMnc(context: Context): Int {
        val telephonyManager = getSystemService(context, TelephonyManager::class.java)
        val networkOperator = telephonyManager!!.networkOperator
        var mnc = 0
        if (!TextUtils.isEmpty(networkOperator)) {
            mnc = networkOperator.substring(3)
                .toInt()
        }

        return mnc
    }

    /**
     * Takes the first three digits of the same operator string. For "310260" this returns 310, and
     * an empty string gives 0.
     */
    fun getMcc(context: Context): Int {
        val telephonyManager = getSystemService(context, TelephonyManager::class.java)
        val networkOperator = telephonyManager!!.networkOperator
        var mcc = 0
        if (!TextUtils.isEmpty(networkOperator)) {
            mcc = networkOperator.substring(0, 3)
                .toInt()
        }

        return mcc
    }

    /**
     * API 28 and above use the public call. Older releases reach the hidden ActivityThread method
     * by reflection, and any failure there is logged and returns null.
     */
    fun getProcessName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        try {
            val clazz = Class.forName("android.app.ActivityThread")
            val method = clazz.getDeclaredMethod("currentProcessName")
            return method.invoke(null) as String
        } catch (ex: Exception) {
            loge(ex) { "Could not read process name: ${ex.message}" }
        }

        return null
    }

    fun getAdvertiserId(context: Context, onCompleteListener: (result: String) -> Unit) {
        // A null advertising id reaches the listener as an empty string, so callers never get
        // null.
        CoroutineScope(Dispatchers.IO).launch(block = getAdvertisingIdCoroutine(context) { onCompleteListener(it.orEmpty()) })
    }




    /**
     * Sets isFetchingConfig before the request goes out, so sendConfigRequest rejects overlapping
     * calls. On the first request ever, a flag is saved with commit, which writes synchronously,
     * before the one-time Firebase event is sent.
     */
    private fun generateConfigRequest(context: Context, googleReferer: String? = null, appsflyerReferer: String? = null) {
        StatsRequestState.isFetchingConfig = true
        if (!localPrefs.preferences.getBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED, false)) {
            localPrefs.preferences.edit().putBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED, true).commit()
            PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED)
        }

        val request = HttpRequest()
        request.uri("https://traffic.stats.example/config")
        val body = StatsPayload()
        // ConfigParams writes the device data and the two referrers into the payload before it is
        // attached.
        ConfigParams(context, googleReferer, appsflyerReferer).invoke(body)
        // The request runs asynchronously, and ConfigResponseCallback handles the response.
        request.body(body).enqueue(ConfigResponseCallback(context))
    }


    private fun scheduleConfigRequest(context: Context) {
        ConfigRequestScheduler.schedule(context)
    }


    private fun generateStatsRequest(context: Context) {
        // The flag is raised before the coroutine starts, so a second sendStatsRequest made right
        // away is already rejected.
        StatsRequestState.isSendingEvents = true
        CoroutineScope(Dispatchers.IO).launch {
            loadAndSendEventsCoroutine(context)
        }
    }

    private fun scheduleStatsRequest(context: Context) {
        StatsRequestScheduler.schedule(context)
    }

    /**
     * Returns at once when a config fetch is in flight. With no connection, the request is dropped
     * rather than queued.
     */
    fun sendConfigRequest(context: Context,
                          googleReferer: String? = null,
                          appsflyerReferer: String? = null) {

        if (StatsRequestState.isFetchingConfig) {
            logd { "Config request already in progress" }
            return
        }

        if (NetworkState.isConnected(context)) {
            logd { "Sending config request" }
            generateConfigRequest(context, googleReferer, appsflyerReferer)
        } else {
            logd { "No internet connection, config request not sent" }
        }


    }

    /**
     * Same in-flight guard as sendConfigRequest; when offline it returns without logging.
     */
    fun sendStatsRequest(context: Context) {
        if (StatsRequestState.isSendingEvents) {
            logd { "Stats request already in progress" }
            return
        }

        if (NetworkState.isConnected(context)) {
            generateStatsRequest(context)
        }
    }


    /**
     * Resets both in-flight flags first so values left from earlier in the process cannot block
     * new requests. A stored non-blank referrer is used right away; otherwise it is read on IO and
     * the config request follows from its callback. Scheduling and DAU registration run without
     * waiting for the referrer. registerDau needs the main thread, and prefs(context) here makes
     * sure localPrefs is set.
     */
    fun initRequests(context: Context) {
        StatsRequestState.isFetchingConfig = false
        StatsRequestState.isSendingEvents = false
        val onReferrerReceived: (String) -> Unit = { referrer ->
            sendConfigRequest(context, referrer)
        }

        val storedReferrer = prefs(context).preferences.getString("install_referer", null)
        if (storedReferrer != null && !storedReferrer.isBlank()) {
            onReferrerReceived(storedReferrer)
        } else {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            CoroutineScope(Dispatchers.IO).launch {
                readInstallReferrer(referrerClient, context, onReferrerReceived)
            }
        }

        scheduleConfigRequest(context)
        scheduleStatsRequest(context)
        registerDau(context)
    }


    /**
     * Inserts an event into the database
     */
    suspend fun insertEvent(context: Context, event: Event) {
        getDb(context).eventDao().insertEvents(event)
        logd { "Inserted event ${event.eventId}" }
        logd { "Dispatched event $event" }
    }

    /** Inserts multiple events into the database */
    suspend fun insertEvents(context: Context, events: List<Event>) {
        // The list is spread into the DAO's vararg, so all events go in one call.
        getDb(context).eventDao().insertEvents(*events.toTypedArray())
    }

    /** Inserts an event, then sends the stats request unless forceSend is false */
    suspend fun insertEventAndSync(context: Context, event: Event, forceSend: Boolean? = true) =
        coroutineScope(InsertEventAndSync(context, event, forceSend))

    /** Stores a custom revenue event and sends it; the caller counts the revenue itself */
    suspend fun trackRevenue(context: Context, event: Event) = insertEventAndSync(context, event)

    /** Stores an ad impression and sends its Firebase events */
    suspend fun trackAdImpression(context: Context, provider: AdImpressionProvider) =
        coroutineScope(AdImpressionTracker(provider))

    /** Stores a purchase update */
    suspend fun recordPurchaseUpdate(context: Context, purchase: StatsPayload) =
        recordPurchaseUpdateCoroutine(purchase)

    /** Stores a billing event and sends its Firebase event */
    suspend fun trackBilling(context: Context, provider: BillingProvider) = billingEventCoroutine(provider)

    /** Inserts purchase for an order Id into the database */
    fun insertIapEventFromOrderId(context: Context, orderId: String?) {
        // isNullOrBlank already covers null and empty, so null, empty and whitespace-only ids all
        // return here.
        if(orderId.isNullOrEmpty() || orderId.isNullOrBlank()) return

        // The check runs on a fresh IO scope, and this method returns before it finishes.
        CoroutineScope(Dispatchers.IO).launch(block = checkIapEventExistsCoroutine(context, orderId))
    }

    /** Deletes multiple events from the database */
    suspend fun deleteEvents(context: Context, events: List<Event>) {
        getDb(context).eventDao().deleteEvents(events.map { it.eventId })
    }


    /** Get all pending events */
    suspend fun getEvents(context: Context): List<Event> {
        return getDb(context).eventDao().getEvents(prefs(context).preferences.getInt("log_batch", 50))
    }

    /**
     * Splits a renewal suffix "..N" from an order id and returns a renew count of N + 1. Example:
     * "ORD.1234..2" gives base "ORD.1234" and count 3. Without a suffix, the base is the whole id
     * and the count is 0. The greedy group takes the last suffix, so "A..1..2" gives "A..1" and 3.
     * A digit run too long for Int makes toInt throw.
     */
    fun makeSubEventFromOrderId(orderId: String): SubEvent {
        val regex = """^(.*)\.\.(\d+)$""".toRegex()
        var baseOrderId = orderId
        var renewCount = 0
        val matchResult = regex.find(orderId)
        if (matchResult != null) {
            baseOrderId = matchResult.groupValues[1]
            renewCount = 1 + matchResult.groupValues[2].toInt()
        }
        return SubEvent(
            orderId = baseOrderId,
            renewCount = renewCount
        )
    }

    fun processSubEvent(context: Context, orderId: String?) {
        if(orderId.isNullOrEmpty() || orderId.isNullOrBlank()) return
        val subEvent = makeSubEventFromOrderId(orderId)
        // A count of 0 means there was no renewal suffix, so only renewed orders are synced.
        if (subEvent.orderId.isBlank() || subEvent.renewCount == 0) return
        CoroutineScope(Dispatchers.IO).launch(block = SubEventRenewalSync(context, subEvent))
    }

    /** Inserts a sub into the database */
    suspend fun insertSubEvent(context: Context, event: SubEvent) {
        // An existing orderId is left untouched, so the first stored record wins; updateSubEvent
        // changes the count.
        val subEventDao = getDb(context).subEventDao()
        if (subEventDao.subEventExists(event.orderId)) return
        subEventDao.insertSubEvent(event)
    }

    suspend fun updateSubEvent(context: Context, orderId: String, renewCount: Int) {
        getDb(context).subEventDao().updateSubEvent(orderId, renewCount)
    }

    /** Gets a sub by its order Id from the database */
    suspend fun getSubEvent(context: Context, orderId: String?): SubEvent? {
        return getDb(context).subEventDao().getSubEvent(orderId)
    }

    /** Gets all sub events from the database */
    suspend fun getAllSubEvents(context: Context): List<SubEvent> {
        return getDb(context).subEventDao().getAllSubEvents()
    }

    /** Gets all IAP events from the database */
    suspend fun getAllIapEvents(context: Context): List<IapEvent> {
        return getDb(context).iapEventDao().getAllIapEvents()
    }

    /** Deletes a sub by its order Id from the database */
    suspend fun deleteSubEvent(context: Context, orderId: String) {
        getDb(context).subEventDao().deleteSubEvent(orderId)
    }

    /** Extract orderIds from the passed purchase list */
    suspend fun extractCanceledPurchasesOrderIdSets(
            context: Context,
            currentIapOrderIdsList: List<String>,
            newExtractedSubsOrderIdsList: List<String>
    ): Pair<Set<String>, Set<String>> {

        // The two database reads and the comparison run on IO, and the caller suspends until the
        // pair is ready.
        return withContext(Dispatchers.IO) {
            val listOfCurrentIapOrderIds: List<String> = getAllIapEvents(context).map { it.orderId }
            val listOfCurrentSubEventOrderIds: List<String> = getAllSubEvents(context).map { it.orderId }

            val listOfCurrentSubOrderIds: List<String> = listOfCurrentSubEventOrderIds.map {
                // Removes every "..N" run of 1 to 3 digits, so stored renewal ids compare with
                // base ids. Example: "ORD.1..12" becomes "ORD.1".
                it.replace(Regex("\\.\\.\\d{1,3}"), "")
            }

            var canceledIapOrderIds: Set<String> = emptySet()
            var canceledSubsOrderIds: Set<String> = emptySet()

            if (listOfCurrentIapOrderIds.isNotEmpty()) {
                // Found IAP orderIds in local DB, checking if any of those have been canceled

                val canceledIapPurchaseList = listOfCurrentIapOrderIds - currentIapOrderIdsList

                if (canceledIapPurchaseList.isNotEmpty()) {
                    logd { "Found ${canceledIapPurchaseList.size} canceled in-app purchases" }
                    canceledIapOrderIds = canceledIapPurchaseList.toSet()
                }
            }

            // Subscriptions are compared only when the new list is non-empty, so an empty current
            // list reports none as cancelled rather than all of them.
            if (listOfCurrentSubOrderIds.isNotEmpty() && newExtractedSubsOrderIdsList.isNotEmpty()) {
                // Found Subscription orderIds in local DB, checking if any of those have been canceled

                val canceledSubsPurchaseList = listOfCurrentSubOrderIds - newExtractedSubsOrderIdsList

                if (canceledSubsPurchaseList.isNotEmpty()) {
                    logd { "Found ${canceledSubsPurchaseList.size} canceled subscriptions" }
                    canceledSubsOrderIds = canceledSubsPurchaseList.toSet()
                }
            }
            // The first set holds in-app order ids and the second holds subscription base ids;
            // either is empty when nothing was found.
            Pair(canceledIapOrderIds, canceledSubsOrderIds)
        }
    }


    fun processCanceledPurchases(
            context: Context, listOfCurrentIapOrderIds: List<String>, listOfCurrentExtractedSubsOrderIds: List<String>
    ) {
        // The cleaner runs on a fresh IO scope, and this method returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            CancelledPurchasesCleaner(
                context, listOfCurrentIapOrderIds, listOfCurrentExtractedSubsOrderIds
            ).run()
        }
    }

    suspend fun deleteIapEvent(context: Context, orderId: String) {
        getDb(context).iapEventDao().deleteIapEvent(orderId)
    }

    suspend fun sendSubEventToFirebase(renewCount: Int) {
        // Only 5, 10 and 20 renewals map to a key; any other count passes null to
        // subRenewedEventCoroutine.
        val key = when (renewCount) {
            5 -> FirebaseKey.SubRenewed5
            10 -> FirebaseKey.SubRenewed10
            20 -> FirebaseKey.SubRenewed20
            else -> null
        }
        // The event coroutine runs on the main dispatcher, with this scope as its receiver.
        return withContext(Dispatchers.Main) {
            subRenewedEventCoroutine(key)(this)
        }
    }

    /** Checks if the Database contains no events */
    suspend fun isDbEmpty(context: Context): Boolean {
        return getDb(context).eventDao().isDbEmpty()
    }

    /** Gets  database instance */
    suspend fun getDb(context: Context): StatsDatabase {
        // Returning from inside withLock releases the lock, because withLock is inline. The
        // application context keeps the database from holding an Activity.
        // fallbackToDestructiveMigration drops all stored data when the schema version changes and
        // no migration exists.
        dbMutex.withLock {
            if (!::dbInstance.isInitialized) {
                dbInstance = Room.databaseBuilder(
                    context.applicationContext,
                        StatsDatabase::class.java, "quickstats-db").fallbackToDestructiveMigration().build()
            }
            return dbInstance
        }
    }

    fun prefs(context: Context): StatsPrefs {
        // No lock is held here; the Context given on the first call is used to build the prefs.
        if (!::localPrefs.isInitialized) {
            localPrefs = StatsPrefs(context)
        }
        return localPrefs
    }

    private fun removeNullKeyEntriesFromMap(map: Map<String, Any?>): Map<String, Any?> {
        // Works on a copy, so the caller's map is never changed.
        val sanitisedParamsHashMap: MutableMap<String, Any?> = map.toMutableMap()
        val keysToRemoveList: MutableList<String> = mutableListOf()

        for ((key, _) in sanitisedParamsHashMap) {
            if (key == null) {
                keysToRemoveList.add(key)
            }
        }

        // Keys are removed after the scan because removing entries while iterating a map throws
        // ConcurrentModificationException.
        for (key in keysToRemoveList) {
            sanitisedParamsHashMap.remove(key)
            loge { "Removed optional param with a null key" }
        }

        return sanitisedParamsHashMap
    }

    @Throws(Exception::class)
    fun serverHandshakeComplete(): Boolean {
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }
        // True only when a non-blank cgId has been stored.
        return !localPrefs.getCgId().isBlank()
    }

    // Ad impression events that require raw data to be reported
    // And thus should be tracked without user's enrolment
    fun getRelevantAdImpressionEvents(): List<FirebaseKey> = listOf(
        FirebaseKey.AdImpression,
        FirebaseKey.AdImpression2,
        FirebaseKey.AdImpression3,
        FirebaseKey.AdImpression4,
        FirebaseKey.AdImpression5
    )

    /**
     * Returns the retention events whose trigger day has passed since install and that were not
     * reported before, then saves the highest day returned. The first call stores now as the
     * install time, so the difference is 0 and the list is empty. Example: 8.9 days is truncated
     * to 8. If the last reported day is 1 and events trigger on 1, 3, 7 and 14, the range 2..8
     * keeps 3 and 7, and 7 is saved.
     */
    fun getRelevantRetentionEvents(context: Context): ArrayList<FirebaseKey> {
        val statsPrefs = prefs(context)
        val currentTimeMillis = System.currentTimeMillis()
        var installTimestamp = statsPrefs.preferences.getLong("installed_timestamp_seconds", 0L)
        if (installTimestamp <= 0L) {
            installTimestamp = System.currentTimeMillis()
            statsPrefs.preferences.edit().putLong("installed_timestamp_seconds", installTimestamp).apply()
        }
        val diffSinceInstallMs = currentTimeMillis - installTimestamp
        val result = arrayListOf<FirebaseKey>()
        if (diffSinceInstallMs > 0) {
            val daysSinceInstall = TimeUnit.DAYS.convert(diffSinceInstallMs, TimeUnit.MILLISECONDS)
            val lastReportedDay =
                statsPrefs.preferences.getInt("daysSinceAppInstallLastReportedValue", 0)
            val retentionEventsNotYetReported = FirebaseKey.allAvStatsRetentionEvents.filter {
                // The range starts after the last reported day, so an event is never returned
                // twice once its day is saved.
                it.triggeredOnDay.toLong() in (lastReportedDay + 1).toLong()..daysSinceInstall
            }
            var highestTriggeredOnDayReported = 0
            // An event is added only when its day is above every day added before it, so the
            // result depends on allAvStatsRetentionEvents being in ascending day order.
            for (retentionEvent in retentionEventsNotYetReported) {
                if (retentionEvent.triggeredOnDay > highestTriggeredOnDayReported) {
                    highestTriggeredOnDayReported = retentionEvent.triggeredOnDay

                    result.add(retentionEvent)
                }
            }
            if (highestTriggeredOnDayReported > lastReportedDay) {
                statsPrefs.preferences.edit()
                    .putInt("daysSinceAppInstallLastReportedValue", highestTriggeredOnDayReported).apply()
            }
        }

        return result
    }

    fun isValidCurrency(value: String): Boolean {
        return value in validCurrencies
    }

    fun isValidForm(value: String): Boolean {
        // Accepts only ASCII letters, digits, underscore and hyphen. An empty string fails because
        // + needs at least one character.
        val regex = "^[a-zA-Z0-9_-]+\$".toRegex()
        return (regex.matches(value))
    }

    fun isWithin255CharLength(value: String): Boolean {
        // length counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as two.
        return value.length <= 255
    }

    fun isThreeLetters(value: String): Boolean {
        return value.length == 3
    }

}
