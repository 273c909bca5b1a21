/*
 * Removes stored purchase events whose orders were cancelled. StatsUtils returns a pair of
 * cancelled order id sets built from the given product ids, in-app first and subscriptions second.
 * For each id, its event is deleted and one matching cancellation event is sent to Firebase.
 */
package app.stats.tasks

import android.content.Context

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.firebase.FirebaseKey

class CancelledPurchasesCleaner(
    private val context: Context,
    private val subProductIds: List<String>,
    private val iapProductIds: List<String>
) {
    suspend fun run() {
        val (canceledIapOrders, canceledSubOrders) = StatsUtils.extractCanceledPurchasesOrderIdSets(
            context,
            subProductIds,
            iapProductIds
        )
        canceledIapOrders.forEach { orderId ->
            // Delete the canceled purchase event
            orderId?.let {
                StatsUtils.deleteIapEvent(context, it)
                PelririxStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
            }
        }

        canceledSubOrders.forEach { orderId ->
            // Delete the canceled purchase event
            orderId?.let {
                StatsUtils.deleteSubEvent(context, it)
                PelririxStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
            }
        }
    }
}
