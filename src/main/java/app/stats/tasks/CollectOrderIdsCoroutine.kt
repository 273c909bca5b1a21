package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import kotlinx.coroutines.CoroutineScope

// Order ids of the stored IAP and subscription events that are also among the given ones
fun collectOrderIdsCoroutine(
    context: Context,
    iapOrderIds: List<String?>,
    subOrderIds: List<String?>
): suspend CoroutineScope.() -> Pair<Set<String?>, Set<String?>> = {
    val knownIapIds = StatsUtils.getAllIapEvents(context).map { it?.orderId } intersect iapOrderIds.toSet()
    val knownSubIds = StatsUtils.getAllSubEvents(context).map { it?.orderId } intersect subOrderIds.toSet()
    Pair(knownIapIds, knownSubIds)
}
