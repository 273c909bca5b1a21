/*
 * Returns a suspend block that reads the advertising id and hands it to loadAdvertisingIdCoroutine
 * on the main dispatcher.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.logging.loge
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun getAdvertisingIdCoroutine(context: Context, callback: (String?) -> Unit): suspend CoroutineScope.() -> Unit = {
    try {
        // This Play services call blocks and throws on the main thread, so the block must run
        // elsewhere.
        val advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        withContext(Dispatchers.Main, loadAdvertisingIdCoroutine(advertisingInfo, context, callback))
    } catch (e: Exception) {
        // A failure either in the read or in the main-thread step reports null to the callback.
        loge(e, AdvertiserIdErrorMessage(e))
        callback(null)
    }
}
