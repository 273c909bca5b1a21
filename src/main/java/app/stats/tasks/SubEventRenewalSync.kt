/*
 * Suspend task that inserts or updates a subscription event by order id and sends its renew count
 * to Firebase.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.SubEvent
import kotlinx.coroutines.CoroutineScope

internal class SubEventRenewalSync(private val context: Context,
                                   private val subEvent: SubEvent) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        // A stored event is only updated and reported when its renew count changed
        StatsUtils.getSubEvent(context, subEvent.orderId)?.let {
            // A stored count of 2 and an incoming 3 updates the stored event and sends 3; equal
            // counts do nothing.
            if (subEvent.renewCount != it.renewCount) {
                StatsUtils.updateSubEvent(context, subEvent.orderId, subEvent.renewCount)
                StatsUtils.sendSubEventToFirebase(subEvent.renewCount)
            }
        } ?: run {
            // Reached only when no event is stored for this order id, because the let block always
            // returns Unit rather than null.
            StatsUtils.insertSubEvent(context, subEvent)
            StatsUtils.sendSubEventToFirebase(subEvent.renewCount)
        }
    }
}
