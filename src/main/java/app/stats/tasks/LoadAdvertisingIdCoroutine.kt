/*
 * Returns a suspend block that saves the advertising id to the stats preferences before passing it
 * to the callback and logging it. getAdvertisingIdCoroutine runs it on the main dispatcher.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope

fun loadAdvertisingIdCoroutine(
    advertisingInfo: AdvertisingIdClient.Info,
    context: Context,
    callback: (String?) -> Unit
): suspend CoroutineScope.() -> Unit = {
    val advertisingId = advertisingInfo.id
    StatsUtils.prefs(context).saveAdvertisingId(advertisingId)
    callback(advertisingId)
    logd { AdvertiserIdLog(advertisingId).invoke() }
}
