/*
 * Lists all stored in-app purchase events and deletes them by order id.
 */
package dao

import com.pelririx.android.stats.events.IapEvent

interface IapEventDao {
    suspend fun getAllIapEvents(): List<IapEvent>

    suspend fun deleteIapEvent(orderId: String)
}
