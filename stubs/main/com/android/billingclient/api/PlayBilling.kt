/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
 * serves. It holds only what the SDK calls. The client connects and answers on the main looper
 * like the store for an account with no purchases; only a test's own call to PlayStoreStandIn may
 * give it purchases, history or products.
 */
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.Locale

/** What the stand-in store holds for the signed-in account: nothing unless a test puts it there. */
object PlayStoreStandIn {
    val purchases = mutableMapOf<String, MutableList<Purchase>>()
    val history = mutableMapOf<String, MutableList<PurchaseHistoryRecord>>()
    val products = mutableListOf<ProductDetails>()
    /**
     * Starts as the device locale's country, where the real billing config comes from the Play
     * account.
     */
    var countryCode: String = Locale.getDefault().country

    fun clear() {
        purchases.clear()
        history.clear()
        products.clear()
        countryCode = Locale.getDefault().country
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * A no-op here; the real build() rejects a builder that lacks enablePendingPurchases() or
         * a listener, while this build() accepts either being absent.
         */
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    var connectionState = ConnectionState.DISCONNECTED
        private set

    val isReady: Boolean
        get() = connectionState == ConnectionState.CONNECTED

    /**
     * Always succeeds on the next main-looper turn and never calls onBillingServiceDisconnected.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTING
        mainHandler.post {
            connectionState = ConnectionState.CONNECTED
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    private fun answer(block: (BillingResult) -> Unit) = mainHandler.post {
        block(BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED))
    }

    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) = answer {
        listener.onBillingConfigResponse(it, if (isReady) BillingConfig(PlayStoreStandIn.countryCode) else null)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = answer {
        listener.onQueryPurchasesResponse(it, if (isReady) PlayStoreStandIn.purchases[params.productType].orEmpty().toList() else emptyList())
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) = answer {
        listener.onPurchaseHistoryResponse(it, if (isReady) PlayStoreStandIn.history[params.productType].orEmpty().toList() else null)
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = answer {
        val found = PlayStoreStandIn.products.filter { details ->
            params.productList.any { it.productId == details.productId && it.productType == details.productType }
        }
        listener.onProductDetailsResponse(it, if (isReady) found else emptyList())
    }

    companion object {
        /**
         * The context is ignored here, unlike the real client, which binds to the Play Store
         * service through it.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

class BillingConfig(val countryCode: String)

class Purchase(val originalJson: String, val signature: String) {
    val orderId: String? = JSONObject(originalJson).optString("orderId").ifEmpty { null }

    override fun toString() = "Purchase. Json: $originalJson"
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    override fun toString() = "PurchaseHistoryRecord. Json: $originalJson"
}

/** A product as the store describes it in JSON: productId, type and its offers' prices. */
class ProductDetails(private val jsonString: String) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String)
    class PricingPhase(val priceAmountMicros: Long, val priceCurrencyCode: String)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class SubscriptionOfferDetails(val pricingPhases: PricingPhases)

    private val parsedJson = JSONObject(jsonString)
    val productId: String = parsedJson.getString("productId")
    val productType: String = parsedJson.getString("type")

    val oneTimePurchaseOfferDetails = parsedJson.optJSONObject("oneTimePurchaseOfferDetails")?.let {
        OneTimePurchaseOfferDetails(it.getLong("priceAmountMicros"), it.getString("priceCurrencyCode"))
    }

    val subscriptionOfferDetails = parsedJson.optJSONArray("subscriptionOfferDetails")?.let { offers ->
        (0 until offers.length()).map { i ->
            val phases = offers.getJSONObject(i).getJSONArray("pricingPhases")
            SubscriptionOfferDetails(PricingPhases((0 until phases.length()).map { j ->
                phases.getJSONObject(j).let { PricingPhase(it.getLong("priceAmountMicros"), it.getString("priceCurrencyCode")) }
            }))
        }
    }

    override fun toString() =
        "ProductDetails{jsonString='$jsonString', parsedJson=$parsedJson, productId='$productId', productType='$productType'}"
}

class GetBillingConfigParams private constructor() {
    class Builder internal constructor() {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchaseHistoryParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList.toList() }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, records: List<PurchaseHistoryRecord>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}
