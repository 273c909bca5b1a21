/*
 * Suspend task that can trigger a stats request and then forwards an ad impression to Firebase.
 * The stats request depends only on SDK state, and the Firebase events depend only on the validity
 * flag passed in. So an invalid impression can still start a stats request, but it never sends a
 * Firebase event.
 */
package app.stats.tasks

import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import kotlinx.coroutines.CoroutineScope
import state.SdkState

internal class AdImpressionFirebaseSender(private val isValid: Boolean,
                                          private val provider: AdImpressionProvider) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        if (PelririxStats.sdkState == SdkState.INITIALISED) StatsUtils.sendStatsRequest(PelririxStats.appContext)

        if (isValid) {
            // One bundle is built and sent for each returned entry, named by that entry's key; two
            // entries give two Firebase events with identical parameters.
            StatsUtils.getRelevantAdImpressionEvents()
                    .forEach { key ->
                        Bundle().apply {
                            putString("ad_platform", provider.adPlatform)
                            putString("ad_source", provider.adSource)
                            putString("ad_format", provider.adFormat.name)
                            putString("ad_unit_name", provider.adUnitId)
                            putDouble("value", provider.value)
                            putString("precision", provider.precision)
                            // Value and currency are each written under two names, so both name
                            // sets carry the same numbers.
                            putDouble("av_revenue", provider.value)
                            putString("av_currency", provider.currency)
                            putString("currency", provider.currency)
                            putString("pelririx_source", "stats_sdk")
                            putString("pelririx_version", "1.2")
                        }.also { PelririxStats.sendFirebaseEvent(key.key, it) }
                    }
        }
    }
}
