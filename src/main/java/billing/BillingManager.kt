/*
 * Keeps one process-wide billing client and uses it to read the store country and the user's
 * current and past purchases. initBillingFlow is the entry point: the first call builds localPrefs
 * and the client, and later calls either fetch, when the client is ready, or rebuild the client.
 * checkAndFetchPurchases limits fetching to once per poll interval and starts only the
 * subscription queries; an empty subscription result chains the same query for in-app products.
 * Every purchase or history record goes through fetchProductsItems, and the asynchronous answer is
 * handed to a per-record listener object.
 */
package billing

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import org.json.JSONObject
import local.StatsPrefs

/**
 * Being a singleton, its fields are shared by all callers, and PurchaseHistoryDispatcher reads
 * localPrefs and resets historyInProgress directly.
 */
object BillingManager : PurchasesUpdatedListener {

    /**
     * These strings select the prebuilt params below; the query methods return early for any other
     * product type.
     */
    const val IN_APP = "inapp"
    const val SUBS = "subs"
    private val ALL_PRODUCT_TYPES = listOf(SUBS, IN_APP)

    /**
     * Prebuilt parameters, one per product type, reused by every history and current-purchase
     * query.
     */
    val inAppHistoryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(IN_APP).build()
    val subsHistoryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(SUBS).build()

    val inAppQueryParams = QueryPurchasesParams.newBuilder().setProductType(IN_APP).build()
    val subsQueryParams = QueryPurchasesParams.newBuilder().setProductType(SUBS).build()

    /**
     * Stays null until the first initBillingFlow, and each initBillingClient call replaces it;
     * while it is null, every query call is skipped through the safe call.
     */
    var billingClient: BillingClient? = null

    /**
     * Set when a query of the purchase history starts
     */
    var historyInProgress = false

    /**
     * Set when a query of the current purchases starts
     */
    var purchasesInProgress = false

    /**
     * Fetch current and historical purchases with an interval of 8 hours by default (unless overwritten in
     * quick_stats preferences).
     * Will avoid fetching purchases while both fetch tasks are in progress
     */
    fun checkAndFetchPurchases() {
        val currentTime = System.currentTimeMillis()
        val lastSync = localPrefs.preferences.getLong("last_fetched_purchases", -1L)
        // Integer division gives whole hours, so a gap of 30,000,000 ms gives 8, not 8.33. With
        // the -1 default on a first run, the gap spans nearly the whole epoch time, so the fetch
        // runs.
        val hoursSinceLastSync = (currentTime - lastSync) / (1000 * 3600)
        var pollInterval = 8

        // If the context reference is empty, the default of 8 hours is kept. The master key and
        // the encrypted store are built again on every call.
        localPrefs.contextRef.get()?.let { context ->
            val masterKey =
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            val encryptedSharedPreferences: SharedPreferences =
                EncryptedSharedPreferences.create(
                    context,
                    "quick_stats",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            // A missing key yields the default of 8.
            pollInterval = encryptedSharedPreferences.getInt("billig_poll_interval", 8)
        }

        // Because the test is >=, a gap equal to the interval triggers a fetch, and an interval of
        // 0 makes every call fetch.
        if (hoursSinceLastSync >= pollInterval) {
            // The timestamp is written before the in-progress check and before any query starts,
            // so a skipped or failed attempt still counts and the next one waits a full interval.
            localPrefs.setLastFetchedPurchases(System.currentTimeMillis(), false)
            // Fetching is skipped only when both flags are set; if just one is set, both
            // subscription queries start again.
            when (historyInProgress && purchasesInProgress) {
                true -> logd(null, FetchInProgressLog)
                false -> {
                    // Only subscription queries start here; in-app queries follow from an empty
                    // subscription result or, for history, from the dispatcher of the last
                    // subscription record.
                    queryPurchaseHistory(SUBS)
                    queryPurchasesAsync(SUBS)
                }
            }
        } else {
            logd(null, SkipFetchLogMessage)
        }
    }

    /**
     * Returns without doing anything for a null client; otherwise the config arrives
     * asynchronously at onBillingConfigResponse.
     */
    fun fetchBillingConfig(billingClient: BillingClient?) {
        if (billingClient == null) {
            return
        }

        val billingConfigParams = GetBillingConfigParams.newBuilder()
            .build()
        billingClient.getBillingConfigAsync(
            billingConfigParams
        ) { billingResult: BillingResult, billingConfig: BillingConfig? ->
            onBillingConfigResponse(
                billingResult, billingConfig
            )
        }
    }

    /**
     * The country code is written only when the call succeeded and returned a config; on any
     * failure nothing is written.
     */
    fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || billingConfig == null) {
            return
        }

        val storeCountryCode = billingConfig.countryCode
        localPrefs.setCountryCode(storeCountryCode)
    }

    /**
     * purchasesInProgress is set before the type check, so it is set even when an unknown type
     * returns without sending a query.
     */
    fun queryPurchasesAsync(productType: String) {
        purchasesInProgress = true
        val eventName = InternalEventKey.PURCHASE_CURRENT
        val products = when (productType) {
            SUBS -> subsQueryParams
            IN_APP -> inAppQueryParams
            else -> return
        }
        billingClient?.queryPurchasesAsync(
            products
        ) { billingResult: BillingResult, purchaseActive: List<Purchase> ->
            logd(null, PurchasesLogMessage(billingResult))
            logd(null, PurchaseListLogMessage(purchaseActive))
            // A non-OK response is only logged; nothing is chained or dispatched.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // only in-app purchases are passed on for the processing of canceled purchases
                if (productType == IN_APP) {
                    // For in-app results, the order ids go to processCanceledPurchases; this step
                    // is skipped when no context is available.
                    localPrefs.contextRef.get()?.let { context ->
                        val orderIdList = mutableListOf<String>()
                        val subOrderIdList = mutableListOf<String>()
                        // Purchases without an order id are left out of the lists.
                        purchaseActive.forEach { purchase ->
                            val orderId = purchase.orderId ?: return@forEach
                            when (productType) {
                                IN_APP -> orderIdList.add(orderId)
                                SUBS -> subOrderIdList.add(StatsUtils.makeSubEventFromOrderId(orderId).orderId)
                            }
                        }
                        StatsUtils.processCanceledPurchases(
                            context,
                            orderIdList,
                            subOrderIdList
                        )
                    }
                }
                when {
                    // An empty subscription result moves on to the in-app query, while an empty
                    // in-app result ends the chain because the loop has nothing to visit.
                    purchaseActive.isEmpty() && productType == SUBS -> {
                        queryPurchasesAsync(IN_APP)
                    }
                    else -> {
                        // Each active purchase gets its own product details lookup, so N purchases
                        // lead to N asynchronous dispatcher calls.
                        purchaseActive.forEach { purchase ->
                            val purchaseJson = JSONObject(purchase.originalJson)
                            // getString throws JSONException when the purchase JSON has no
                            // productId.
                            val productId = purchaseJson.getString("productId")
                            // The dispatcher receives the whole active list, this purchase, its
                            // type, its parsed JSON and the PURCHASE_CURRENT key.
                            val onProductItemResponse = PurchaseEventDispatcher(
                                purchaseActive,
                                purchase,
                                productType,
                                purchaseJson,
                                eventName
                            )
                            fetchProductsItems(productId, productType, onProductItemResponse)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the matching product JSON objects and the matching ProductDetails. Blank input or a
     * non-OK response reports (null, null), and an OK response with no match reports an empty list
     * and null. The listener is never called when billingClient is null.
     */
    fun fetchProductsItems(
        productId: String,
        productType: String,
        onCompleteListener: (List<JSONObject>?, ProductDetails?) -> Unit
    ) {
        if (productId.isBlank() || productType.isBlank()) {
            logd(null, BlankProductLogMessage)
            onCompleteListener(null, null)
            return
        }
        // Both values are filled inside the async callback, and the listener receives a copy of
        // the list.
        val listOfProductsJson = mutableListOf<JSONObject>()
        var validProductDetails: ProductDetails? = null
        billingClient?.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    arrayListOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build()
                    )
                )
                .build()
        ) { billingResult: BillingResult, listOfProductDetails: List<ProductDetails> ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                listOfProductDetails.forEach {
                    logd(null, ProductDetailsListLogMessage(listOfProductDetails))
                    // If several details share the id, the last one wins.
                    if (it.productId == productId) {
                        validProductDetails = it
                    }
                    try {
                        // the product JSON is cut out of the toString() output of the product details
                        val jsonString = it.toString()
                        // For text such as x', parsedJson={"productId":"p1"}, productId='p1', the
                        // two cuts leave {"productId":"p1"}. If a marker is missing, the whole
                        // string is kept, JSONObject throws, and the error is only logged.
                        val substringAfter = jsonString.substringAfter("', parsedJson=")
                        val substringBefore = substringAfter.substringBefore(", productId='")
                            .replace("\u00a0", "")
                        val parsedJson = JSONObject(substringBefore)
                        // Objects for other product ids are dropped, so the list holds only the
                        // requested product.
                        if (parsedJson.getString("productId") == productId) {
                            listOfProductsJson.add(parsedJson)
                        }
                    } catch (e: Exception) {
                        loge(e, FetchDetailsErrorMessage(e))
                    }

                }
                onCompleteListener(listOfProductsJson.toList(), validProductDetails)
            } else {
                onCompleteListener(null, null)
            }
        }
    }

    /**
     * Mirrors queryPurchasesAsync for past purchases; historyInProgress is set before the type
     * check and is cleared by PurchaseHistoryDispatcher.
     */
    fun queryPurchaseHistory(productType: String) {
        historyInProgress = true
        val eventName = InternalEventKey.PURCHASE_HISTORY
        val products = when (productType) {
            SUBS -> subsHistoryParams
            IN_APP -> inAppHistoryParams
            else -> return
        }
        billingClient?.queryPurchaseHistoryAsync(
            products
        ) { billingResult: BillingResult, purchaseHistoryList: List<PurchaseHistoryRecord>? ->
            logd(null, PurchaseHistoryLogMessage(billingResult))
            logd(null, PurchaseHistoryListLogMessage(purchaseHistoryList))
            // A non-OK response is only logged.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                when {
                    // An empty subscription history chains to the in-app history; an OK response
                    // with a null list matches neither branch, which ends the chain.
                    purchaseHistoryList?.isEmpty() == true && productType == SUBS -> {
                        queryPurchaseHistory(IN_APP)
                    }
                    // Each record gets its own details lookup and its own
                    // PurchaseHistoryDispatcher, and the dispatcher of the last subscription
                    // record starts the in-app history query.
                    purchaseHistoryList != null -> purchaseHistoryList.forEach { purchaseHistoryRecord ->
                        val jsonPurchaseHistory = JSONObject(purchaseHistoryRecord.originalJson)
                        val productId = jsonPurchaseHistory.getString("productId")
                        val onProductItemResponse = PurchaseHistoryDispatcher(
                            purchaseHistoryList,
                            purchaseHistoryRecord,
                            productType,
                            jsonPurchaseHistory,
                            eventName
                        )
                        fetchProductsItems(productId, productType, onProductItemResponse)
                    }
                }
            }
        }
    }

    /**
     * Builds a new client with pending purchases enabled and starts connecting; the setup outcome
     * goes to BillingSetupListener.
     */
    fun initBillingClient(context: Context, partnerBilling: Boolean) {
        val builder = BillingClient.newBuilder(context)
            .enablePendingPurchases()
        // This object receives purchase updates in onPurchasesUpdated only when partner billing is
        // on.
        if (partnerBilling) {
            builder.setListener(BillingManager)
        }
        billingClient = builder.build()
        billingClient?.startConnection(
            BillingSetupListener(true)
        )
    }

    /**
     * Assigned only in the null-client branch of initBillingFlow, so every reader, including
     * callbacks and dispatchers, throws UninitializedPropertyAccessException if initBillingFlow
     * has not run first.
     */
    lateinit var localPrefs: StatsPrefs

    /**
     * Creates the local prefs and the billing client on the first call, afterwards fetches
     * purchases or reconnects depending on the connection state of the billing client
     */
    fun initBillingFlow(context: Context, partnerBilling: Boolean) {
        // Reading the field once into connection keeps all checks below on the same client.
        when (val connection = billingClient) {
            null -> {
                // The first call builds the prefs and the client but fetches nothing here; later
                // rebuilds keep the prefs made from this first context.
                localPrefs = StatsPrefs(context)
                initBillingClient(context, partnerBilling)
            }
            else -> when (connection.isReady) {
                true -> {
                    fetchBillingConfig(connection)
                    checkAndFetchPurchases()
                }
                else -> {
                    // When the client is not ready, the state decides: disconnected, closed or
                    // unknown states rebuild the client, connecting only logs, and connected
                    // fetches just as the ready case does.
                    when (connection.connectionState) {
                        BillingClient.ConnectionState.DISCONNECTED -> {
                            logd(null, BillingDisconnectedLog)
                            initBillingClient(context, partnerBilling)
                        }
                        BillingClient.ConnectionState.CONNECTING -> logd(null, ConnectingLogMessage)
                        BillingClient.ConnectionState.CONNECTED -> {
                            fetchBillingConfig(connection)
                            checkAndFetchPurchases()
                        }
                        BillingClient.ConnectionState.CLOSED -> {
                            logd(null, BillingClosedLog)
                            initBillingClient(context, partnerBilling)
                        }
                        else -> {
                            logd(null, BillingUnknownStateLog)
                            initBillingClient(context, partnerBilling)
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-OK results and null lists are ignored. Every updated purchase is looked up as a
     * subscription, and a purchase whose JSON fails is logged without stopping the rest.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: MutableList<Purchase>?) {
        logd(null, PurchaseUpdateLogMessage)
        val productType = SUBS
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchaseList != null
        ) {
            purchaseList.forEach { purchase ->
                try {
                    val eventName = InternalEventKey.PURCHASE_UPDATE
                    val purchaseJson = JSONObject(purchase.originalJson)
                    val productId = purchaseJson.getString("productId")

                    // The handler receives the product id, the parsed JSON, the PURCHASE_UPDATE
                    // key and the purchase.
                    val onProductItemResponse = PurchaseQueryHandler(
                        productId,
                        purchaseJson,
                        eventName,
                        purchase
                    )
                    fetchProductsItems(productId, productType, onProductItemResponse)
                } catch (e: Exception) {
                    loge(e, PurchaseUpdateErrorLogMessage(e))
                }

            }
        }
    }
}
