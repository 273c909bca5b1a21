/*
 * Each run reads install_referer from preferences at send time, getting null when none was stored,
 * and then reposts itself on the main looper. Every call to schedule starts another independent
 * chain.
 */
package work

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelririx.android.stats.StatsUtils
import java.util.concurrent.TimeUnit

/**
 * Sends the config request again every 12 hours, with the stored install referrer.
 */
object ConfigRequestScheduler {
    private val INTERVAL_MS = TimeUnit.HOURS.toMillis(12)

    fun schedule(context: Context) {
        Handler(Looper.getMainLooper()).postDelayed({
            StatsUtils.sendConfigRequest(
                context, StatsUtils.prefs(context).preferences.getString("install_referer", null)
            )
            schedule(context)
        }, INTERVAL_MS)
    }
}
