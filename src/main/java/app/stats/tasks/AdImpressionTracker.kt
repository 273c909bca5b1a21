/*
 * Suspend task that records an ad impression by inserting an event built from the provider's
 * fields, then hands off to AdImpressionFirebaseSender on the main dispatcher. The insert comes
 * first, so it finishes before the sender's stats request runs.
 */
package app.stats.tasks

import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.pelririx.android.stats.PelririxStats

internal class AdImpressionTracker(private val provider: AdImpressionProvider) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        // Read once so the stored event key and the sender use the same validity, even if the
        // provider's value changes between reads.
        val isValid = provider.isValid

        // A valid impression is stored as AD_IMPRESSION and an invalid one as AD_IMPRESSION_ERROR,
        // both with the same parameters.
        StatsUtils.makeEvent(
                if (isValid) InternalEventKey.AD_IMPRESSION else InternalEventKey.AD_IMPRESSION_ERROR,
                mapOf(
                        "ad_platform" to provider.adPlatform,
                        "ad_source" to provider.adSource,
                        "ad_format" to provider.adFormat.name,
                        "ad_unit_name" to provider.adUnitId,
                        "value" to provider.value,
                        "precision" to provider.precision,
                        "currency" to provider.currency,
                        "pelririx_source" to "stats_sdk",
                        "pelririx_version" to "1.2"
                ))
                .also { event -> StatsUtils.insertEvent(PelririxStats.appContext, event) }

        withContext(Dispatchers.Main, AdImpressionFirebaseSender(isValid, provider))
    }
}
