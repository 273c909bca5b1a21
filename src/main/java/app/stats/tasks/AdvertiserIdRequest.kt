/*
 * Given a guid, requests the advertiser id, passing a ConfigRequestCallback built from context and
 * guid.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils

internal class AdvertiserIdRequest(private val context: Context) : (String) -> Unit {
    override fun invoke(guid: String) {
        StatsUtils.getAdvertiserId(context, ConfigRequestCallback(context,
                guid))
    }
}
