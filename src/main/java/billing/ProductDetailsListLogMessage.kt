package billing

import com.android.billingclient.api.ProductDetails

/**
 * Log text listing the product details returned by the query.
 */
class ProductDetailsListLogMessage(private val details: List<ProductDetails>) : (() -> String) {
    override fun invoke(): String = "queryProductDetailsAsync, product details list = $details"
}
